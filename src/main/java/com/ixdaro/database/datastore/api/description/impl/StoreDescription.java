package com.ixdaro.database.datastore.api.description.impl;

import com.ixdaro.database.datastore.api.description.IDuplicateKeyHandler;
import com.ixdaro.database.datastore.api.description.IFieldDescription;
import com.ixdaro.database.datastore.api.description.IOptimizationDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescriptionBuilder;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.description.impl.StoreDescriptionBuilder;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.core.api.annotations.DeprecatedApi;
import com.ixdaro.tech.core.internal.util.ListUtil;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.numa.INumaSelectorDescription;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Default implementation of {@link IStoreDescription}.
 */
@EqualsAndHashCode
@ToString(of = "name")
public final class StoreDescription implements IStoreDescription {

	/**
	 * Name of the store.
	 */
	@Getter
	@NonNull
	private final String name;

	/**
	 * Names of the fields composing the primary key.
	 */
	@Getter
	private final List<String> keyFieldNames;

	/**
	 * Map from field name to field description.
	 */
	private final Map<String, IFieldDescription> fieldsByName;

	/**
	 * All fields.
	 */
	@Getter
	private final List<? extends IFieldDescription> fields;

	/**
	 * Chunk-based table partitioning.
	 */
	@Getter
	@Nullable
	private final IPartitioningDescription partitioning;

	/**
	 * Maximum number of rows per chunk.
	 */
	@Getter
	private final int chunkSize;

	/**
	 * Optimization hints to reconcile write/read use-cases.
	 */
	@Getter
	private final Collection<IOptimizationDescription> optimizationDescriptions;

	/**
	 * Resolver for duplicate keys.
	 */
	@Getter
	private final IDuplicateKeyHandler duplicateKeyHandler;

	/**
	 * Listener to trigger when removing a key that is unknown to the store.
	 */
	@Getter
	private final IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknownKeyBehavior;

	/**
	 * Set of properties associated with this store.
	 */
	@Getter
	private final Properties properties;

	/**
	 * Not null if this store should be allocated on a particular NUMA node.<p>
	 * See {@link INumaSelectorDescription} for more details.
	 */
	@Getter
	@Nullable
	private final INumaSelectorDescription numaSelector;

	private final boolean updateOnlyIfDifferent;

	/**
	 * Exposed through shouldCompressIndexes() below, for the same reason.
	 */
	private final boolean shouldCompressIndexes;

	/**
	 * Minimal constructor.
	 * <p>
	 * Will not create any optimization, and no partitioning.
	 *
	 * @param name of the store.
	 * @param keyFieldNames names of the fields composing the primary key.
	 * @param fields all fields.
	 */
	public StoreDescription(
			@NonNull final String name,
			final List<String> keyFieldNames,
			final List<? extends IFieldDescription> fields) {
		// Passing nulls lets the full constructor apply its defaults: the default duplicate key
		// handler, the default unknown-key listener and empty properties. It also leaves out
		// partitioning and the NUMA selector, and keeps both flags false.
		this(name,
				keyFieldNames,
				fields,
				null,
				null,
				false,
				Chunks.DEFAULT_CHUNK_SIZE,
				null,
				null,
				null,
				null,
				false);
	}

	/**
	 * Full constructor.
	 *
	 * @param name of the store. Must not contain the datastore schema path separator.
	 * @param keyFieldNames names of the fields composing the primary key.
	 * @param fields all fields.
	 * @param partitioning   chunk-based table partitioning.
	 * @param optimizations optimization hints to reconcile write/read use-cases.
	 * @param updateOnlyIfDifferent {@code true} to update the store only if new values differ from the old ones
	 * @param chunkSize maximum number of rows per chunk.
	 * @param duplicateKeyHandler resolver of duplicate keys.
	 * @param removeUnknownKeyBehavior key removal listener.
	 * @param properties set of properties to associate with this store.
	 * @param numaNodeSelector not null if this store should be allocated on a particular NUMA node.<p>
	 *                         See {@link INumaSelectorDescription} for more details.
	 * @param shouldCompressIndexes whether indexes of this store should be compressed
	 */
	public StoreDescription(
			@NonNull final String name,
			final List<String> keyFieldNames,
			final List<? extends IFieldDescription> fields,
			@Nullable final IPartitioningDescription partitioning,
			final Collection<IOptimizationDescription> optimizations,
			final boolean updateOnlyIfDifferent,
			final int chunkSize,
			final IDuplicateKeyHandler duplicateKeyHandler,
			final IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknownKeyBehavior,
			final Properties properties,
			@Nullable final INumaSelectorDescription numaNodeSelector,
			final boolean shouldCompressIndexes) {
		// Lombok's @NonNull check on the parameter runs first, so a null name fails with a
		// NullPointerException before this test. A name holding the separator is rejected here
		// because schema paths are split on it.
		if (name.contains(IDatastoreSchemaVersion.PATH_SEPARATOR)) {
			throw new IllegalArgumentException(
					"The store name contains the forbidden datastore schema separator \""
							+ IDatastoreSchemaVersion.PATH_SEPARATOR
							+ "\": "
							+ name
							+ ".");
		}
		this.name = name;
		this.keyFieldNames = ListUtil.safeCopyOf(keyFieldNames);
		this.fields = ListUtil.safeCopyOf(fields);
		// The LinkedHashMap keeps the fields in their declared order. If two fields share a name,
		// the later one wins in this map, while the fields list still holds both.
		this.fieldsByName = new LinkedHashMap<>();
		for (final IFieldDescription field : this.fields) {
			this.fieldsByName.put(field.getName(), field);
		}
		this.chunkSize = chunkSize;
		this.partitioning = partitioning;
		this.optimizationDescriptions = ListUtil.safeCopyOf(optimizations);
		this.updateOnlyIfDifferent = updateOnlyIfDifferent;
		// A null handler falls back to the default, so getDuplicateKeyHandler() never returns
		// null.
		this.duplicateKeyHandler = Objects.requireNonNullElse(
				duplicateKeyHandler,
				DuplicateKeyHandlers.DEFAULT_DUPLICATE_KEY_SELECTOR);
		// A null listener falls back to the default, so getRemoveUnknownKeyBehavior() never
		// returns null.
		this.removeUnknownKeyBehavior = Objects.requireNonNullElse(
				removeUnknownKeyBehavior,
				StoreDescriptionBuilder.RemoveUnknownKeyListeners.DEFAULT_REMOVE_UNKNOWN_KEY_LISTENER);
		// A null value becomes a new empty Properties, so getProperties() never returns null.
		this.properties = Objects.requireNonNullElseGet(properties, Properties::new);
		this.numaSelector = numaNodeSelector;
		this.shouldCompressIndexes = shouldCompressIndexes;
	}

	/**
	 * @return a new full {@link IStoreDescriptionBuilder}.
	 */
	public static IStoreDescriptionBuilder builder() {
		return new StoreDescriptionBuilder();
	}

	/**
	 * @return a new small {@link SimpleStoreDescriptionBuilder}.
	 */
	public static SimpleStoreDescriptionBuilder simpleBuilder() {
		return new SimpleStoreDescriptionBuilder();
	}

	/**
	 * @param desc the description to copy
	 * @return a new small {@link SimpleStoreDescriptionBuilder}.
	 */
	public static SimpleStoreDescriptionBuilder simpleBuilder(final IStoreDescription desc) {
		// Every setting of the given description is carried over, so build() on the result without
		// further changes gives an equal description. A null name in the source fails in name().
		return simpleBuilder()
				.name(desc.getName())
				.keyFieldNames(desc.getKeyFieldNames())
				.fields(desc.getFields())
				.partitioning(desc.getPartitioning())
				.optimizations(desc.getOptimizationDescriptions())
				.updateOnlyIfDifferent(desc.updateOnlyIfDifferent())
				.chunkSize(desc.getChunkSize())
				.duplicateKeyHandler(desc.getDuplicateKeyHandler())
				.removeUnknownKeyBehavior(desc.getRemoveUnknownKeyBehavior())
				.properties(desc.getProperties())
				.numaNodeSelector(desc.getNumaSelector())
				.shouldCompressIndexes(desc.shouldCompressIndexes());
	}

	@Override
	public boolean updateOnlyIfDifferent() {
		return this.updateOnlyIfDifferent;
	}

	@Override
	public boolean shouldCompressIndexes() {
		return this.shouldCompressIndexes;
	}

	/**
	 * Minimal {@link StoreDescription} builder.
	 */
	@Setter
	@Accessors(fluent = true)
	@NoArgsConstructor(access = AccessLevel.PACKAGE)
	public static class SimpleStoreDescriptionBuilder {

		/**
		 * No setter is generated for name, so the hand-written name(String) below, with its null
		 * check, is the only way to set it.
		 */
		@Setter(AccessLevel.NONE)
		private String name;
		/**
		 * Fluent setters are generated for these fields. Any left unset stays null and is
		 * defaulted by the constructor.
		 */
		private IPartitioningDescription partitioning;
		private Collection<IOptimizationDescription> optimizations;
		private IDuplicateKeyHandler duplicateKeyHandler;
		private IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknownKeyBehavior;
		private Properties properties;
		private INumaSelectorDescription numaNodeSelector;
		private boolean shouldCompressIndexes;

		private List<String> keyFieldNames;
		private List<? extends IFieldDescription> fields;
		/**
		 * Matches the chunk size used by the minimal constructor, so both paths agree when no size
		 * is given.
		 */
		private int chunkSize = Chunks.DEFAULT_CHUNK_SIZE;
		private boolean updateOnlyIfDifferent = false;


		/**
		 * @param keyFields names of the fields forming the key
		 * @return this builder
		 */
		@Deprecated(since = "6.1.0", forRemoval = true)
		@DeprecatedApi(forRemoval = "6.2.0", rationale = "Renamed into keyFieldNames()")
		public SimpleStoreDescriptionBuilder keyFields(final List<String> keyFields) {
			return keyFieldNames(keyFields);
		}

		/**
		 * @param keyFields names of the fields forming the key
		 * @return this builder
		 */
		@Deprecated(since = "6.1.0", forRemoval = true)
		@DeprecatedApi(forRemoval = "6.2.0", rationale = "Renamed into keyFieldNames()")
		public SimpleStoreDescriptionBuilder keyFields(final String... keyFields) {
			// Calling it with no arguments gives an empty key list rather than null.
			return keyFieldNames(Arrays.asList(keyFields));
		}

		/**
		 * @param keyFieldNames names of the fields forming the key
		 * @return this builder
		 */
		public SimpleStoreDescriptionBuilder keyFieldNames(final List<String> keyFieldNames) {
			this.keyFieldNames = keyFieldNames;
			return this;
		}

		/**
		 * @param keyFieldNames names of the fields forming the key
		 * @return this builder
		 */
		public SimpleStoreDescriptionBuilder keyFieldNames(final String... keyFieldNames) {
			// Arrays.asList returns a fixed-size list backed by the varargs array.
			return keyFieldNames(Arrays.asList(keyFieldNames));
		}

		/**
		 * @param fields all the fields in the store
		 * @return this builder
		 */
		public SimpleStoreDescriptionBuilder fields(final List<? extends IFieldDescription> fields) {
			this.fields = fields;
			return this;
		}

		/**
		 * @param fields all the fields in the store
		 * @return this builder
		 */
		public SimpleStoreDescriptionBuilder fields(final IFieldDescription... fields) {
			// Calling it with no arguments gives an empty field list rather than null.
			return fields(Arrays.asList(fields));
		}

		/**
		 * @param name name of the store
		 * @return this builder
		 */
		public SimpleStoreDescriptionBuilder name(@NonNull String name) {
			this.name = name;
			return this;
		}

		/**
		 * @return the corresponding {@link StoreDescription}
		 */
		public StoreDescription build() {
			// Fields never set stay null, so the constructor defaults apply to them. An unset name
			// fails here with a NullPointerException, and a name holding the schema path separator
			// fails with an IllegalArgumentException.
			return new StoreDescription(
					this.name,
					this.keyFieldNames,
					this.fields,
					this.partitioning,
					this.optimizations,
					this.updateOnlyIfDifferent,
					this.chunkSize,
					this.duplicateKeyHandler,
					this.removeUnknownKeyBehavior,
					this.properties,
					this.numaNodeSelector,
					this.shouldCompressIndexes);
		}

		/**
		 * Written by hand and lists every setting, while the built StoreDescription prints only
		 * its name.
		 */
		@Override
		public String toString() {
			return "StoreDescription.SimpleStoreDescriptionBuilder(name=" + this.name
					+ ", keyFieldNames=" + this.keyFieldNames
					+ ", fields=" + this.fields
					+ ", partitioning=" + this.partitioning
					+ ", optimizations=" + this.optimizations
					+ ", updateOnlyIfDifferent=" + this.updateOnlyIfDifferent
					+ ", chunkSize=" + this.chunkSize
					+ ", duplicateKeyHandler=" + this.duplicateKeyHandler
					+ ", removeUnknownKeyBehavior=" + this.removeUnknownKeyBehavior
					+ ", properties=" + this.properties
					+ ", numaNodeSelector=" + this.numaNodeSelector
					+ ", shouldCompressIndexes=" + this.shouldCompressIndexes
					+ ")";
		}
	}
}
