package com.ixdaro.database.internal.setting;

import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.provider.impl.BasicApplicationDictionaryProvider;
import com.ixdaro.tech.mvcc.api.security.IBranchPermissionsManager;
import com.ixdaro.tech.mvcc.internal.IAdvancedEpochManager;
import com.ixdaro.tech.mvcc.internal.IEpochCreator;
import com.ixdaro.tech.mvcc.internal.impl.EpochManager;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What a database is created with: its epoch manager, the manager of the permissions on its
 * branches and the provider of its dictionaries.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class CreationContext {

	/** The epoch manager. */
	private final IAdvancedEpochManager epochManager;

	/** Creates the epochs of the database. */
	private final IEpochCreator epochCreator;

	/** The manager of the permissions on the branches. */
	private final IBranchPermissionsManager branchPermissionsManager;

	/** The provider of the dictionaries. */
	private final IApplicationDictionaryProvider dictionaryProvider;

	/** @return a new builder; what is not set gets its default when built */
	public static CreationContextBuilder builder() {
		return new CreationContextBuilder();
	}

	/** Builder of {@link CreationContext}s. */
	public static final class CreationContextBuilder {

		private IAdvancedEpochManager epochManager;
		private IBranchPermissionsManager branchPermissionsManager;
		private IApplicationDictionaryProvider dictionaryProvider;

		private CreationContextBuilder() {}

		/**
		 * @param epochManager the epoch manager; by default a new {@link EpochManager}
		 * @return this builder
		 */
		public CreationContextBuilder epochManager(final IAdvancedEpochManager epochManager) {
			this.epochManager = epochManager;
			return this;
		}

		/**
		 * @param branchPermissionsManager the manager of the permissions on the branches; by
		 *     default one that restricts nothing
		 * @return this builder
		 */
		public CreationContextBuilder branchPermissionsManager(final IBranchPermissionsManager branchPermissionsManager) {
			this.branchPermissionsManager = branchPermissionsManager;
			return this;
		}

		/**
		 * Takes every part of another context.
		 *
		 * @param context the context to copy
		 * @return this builder
		 */
		public CreationContextBuilder applyBuildingOperations(final CreationContext context) {
			this.epochManager = context.getEpochManager();
			this.branchPermissionsManager = context.getBranchPermissionsManager();
			this.dictionaryProvider = context.getDictionaryProvider();
			return this;
		}

		/**
		 * @return the context
		 * @throws IllegalArgumentException when the epoch manager does not create epochs
		 */
		public CreationContext build() {
			final IAdvancedEpochManager manager = this.epochManager != null ? this.epochManager : new EpochManager();
			// The epochs are created by the epoch manager itself, so their ids follow one sequence.
			if (!(manager instanceof IEpochCreator creator)) {
				throw new IllegalArgumentException("The epoch manager " + manager + " does not create epochs.");
			}
			return new CreationContext(
					manager,
					creator,
					this.branchPermissionsManager != null ? this.branchPermissionsManager : new IBranchPermissionsManager() {},
					this.dictionaryProvider != null ? this.dictionaryProvider : new BasicApplicationDictionaryProvider());
		}
	}
}
