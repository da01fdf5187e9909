package com.ixdaro.database.datastore.internal.builder.impl;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.internal.IInternalDatastore;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.internal.builder.IDatastoreBuilder;
import com.ixdaro.database.datastore.internal.impl.Datastore;
import com.ixdaro.database.datastore.internal.selection.IListenersExceptionsHandler;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreSchemaUpdater;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.internal.structure.impl.DatastoreStructureUtil;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaFactory;
import com.ixdaro.database.datastore.private_.selection.impl.LoggingListenersExceptionsHandler;
import com.ixdaro.database.datastore.private_.structure.impl.DatastoreSchemaFactory;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;
import com.ixdaro.tech.mvcc.api.policy.IEpochManagementPolicy;
import com.ixdaro.tech.mvcc.api.security.IBranchPermissionsManager;
import com.ixdaro.tech.mvcc.internal.IAdvancedEpochManager;
import com.ixdaro.tech.mvcc.internal.impl.EpochManager;

/**
 * Builder for creating IDatastore instances.
 */
public class DatastoreBuilder implements IDatastoreBuilder {

	/**
	 * Indicates whether this builder has already been built or not.
	 */
	private boolean isBuilt = false;

	/**
	 * Indicates whether this builder has already been prebuilt or not.
	 */
	private boolean preBuilt = false;

	/**
	 * Builder to create creation context at datastore building time.
	 */
	private final CreationContext.CreationContextBuilder creationContextBuilder;

	/**
	 * Creation context created from this builder at preBuild time.
	 */
	protected CreationContext creationContext;

	/**
	 * The listeners exceptions handler.
	 */
	protected IListenersExceptionsHandler listenersExceptionsHandler = LoggingListenersExceptionsHandler.DEFAULT;

	/**
	 * The updater to create the schema.
	 */
	private IInternalDatastoreSchemaUpdater schemaUpdater;

	/**
	 * Constructor.
	 */
	public DatastoreBuilder() {
		// This calls an overridable method from the constructor. An override runs before the
		// subclass's own fields are set.
		creationContextBuilder = createContextBuilder();
	}

	/**
	 * Creates a new {@link CreationContext.CreationContextBuilder}.
	 *
	 * @return The creation context builder.
	 */
	protected CreationContext.CreationContextBuilder createContextBuilder() {
		return CreationContext.builder();
	}

	/**
	 * Starts the epoch manager if it is not started yet.
	 *
	 * @param em
	 *            The epoch manager to start.
	 */
	protected void startEpochManagerIfNeeded(final IAdvancedEpochManager em) {
		// An epoch manager that is already running, for example one given through setEpochManager,
		// is used as is and not started again.
		if (!em.isStarted()) {
			em.start();
		}
	}

	/**
	 * Returned by setSchemaDescription. Every instance shares the flags and context of its outer
	 * builder, so across all instances of one builder, preBuild and build succeed only once.
	 */
	protected static class BuildableDatastore implements IInternalBuildableDatastore {

		/**
		 * Internal builder.
		 */
		private final DatastoreBuilder builder;

		/**
		 * Datastore schema description.
		 */
		private final IDatastoreSchemaDescription schemaDescription;

		/**
		 * Constructor.
		 *
		 * @param builder
		 *            The internal builder.
		 * @param schemaDescription
		 *            The datastore schema description.
		 */
		public BuildableDatastore(
				final DatastoreBuilder builder,
				final IDatastoreSchemaDescription schemaDescription) {
			this.builder = builder;
			this.schemaDescription = schemaDescription;
		}

		/**
		 * Sets the epoch manager policy.
		 *
		 * @param epochManagementPolicy
		 *            The epoch manager policy, which is the class in charge of controlling
		 *            multi-threaded transactions.
		 */
		@Override
		public IBuildableDatastore setEpochManagementPolicy(
				final IEpochManagementPolicy epochManagementPolicy) {
			throwIfPreBuilt();
			// The policy is wrapped in a new EpochManager. That manager is started later, in
			// createSchema.
			builder.creationContextBuilder.epochManager(new EpochManager(epochManagementPolicy));
			return this;
		}

		/**
		 * Sets the epoch manager.
		 *
		 * @param epochManager
		 *            The epoch manager, which is the class in charge of controlling
		 *            multi-threaded transactions.
		 */
		@Override
		public IBuildableDatastore setEpochManager(final IAdvancedEpochManager epochManager) {
			throwIfPreBuilt();
			builder.creationContextBuilder.epochManager(epochManager);
			return this;
		}

		/**
		 * Sets the branch permissions manager.
		 *
		 * @param branchPermissionsManager
		 *            The branches permissions manager
		 */
		@Override
		public IBuildableDatastore setBranchPermissionsManager(
				final IBranchPermissionsManager branchPermissionsManager) {
			throwIfPreBuilt();
			builder.creationContextBuilder.branchPermissionsManager(branchPermissionsManager);
			return this;
		}

		@Override
		public final IBuildableDatastore setCreationContext(final CreationContext creationContext) {
			throwIfPreBuilt();
			builder.creationContextBuilder.applyBuildingOperations(creationContext);
			return this;
		}

		/**
		 * Replaces the logging handler used by default. The handler is read only in createSchema.
		 */
		@Override
		public IBuildableDatastore setListenersExceptionsHandler(
				IListenersExceptionsHandler listenersExceptionsHandler) {
			throwIfPreBuilt();
			builder.internalSetListenersExceptionsHandler(listenersExceptionsHandler);
			return this;
		}

		/**
		 * Returns the updater that build later freezes, so schema edits through it must happen
		 * between this call and build.
		 */
		@Override
		public IDatabaseSchemaUpdater preBuild() {
			return builder.preBuild(schemaDescription);
		}

		/**
		 * Creates a new datastore with the current configuration.
		 *
		 * @return The datastore
		 */
		@Override
		public IInternalDatastore build() {
			// The preBuild stage is optional for callers. It runs here only if it has not run yet,
			// because a second preBuild call throws.
			if (!builder.preBuilt) {
				preBuild();
			}

			final IMultiVersionDatastoreSchema schema = builder.createSchema();

			return builder.createDatastore(schema);
		}

		/**
		 * The creation context is taken from the builder at preBuild time. After that, changes
		 * could no longer reach it, so every setter here refuses them.
		 */
		private void throwIfPreBuilt() {
			if (builder.preBuilt) {
				throw new IllegalStateException("No more changes are allowed.");
			}
		}
	}

	/**
	 * A builder list-holder builder which contains the build() function and allows to set a
	 * {@link IDatastoreBuilderLoop}.
	 */
	public interface IInternalBuildableDatastore extends IBuildableDatastore {

		/**
		 * Pre-builds the datastore to edit the {@link IDatabaseSchemaUpdater} of the datastore.
		 *
		 * @return the {@link IDatabaseSchemaUpdater} that can be used to edit the datastore schema.
		 */
		IDatabaseSchemaUpdater preBuild();
	}

	/**
	 * Create the schema for the new datastore.
	 * 
	 * @return The instantiated and initialized schema.
	 * 
	 */
	protected synchronized IMultiVersionDatastoreSchema createSchema() {
		// One builder yields at most one schema and datastore.
		if (isBuilt) {
			throw new IxdaRoRuntimeException("The datastore has already been built.");
		}
		// The flag is set before any work. If starting the epoch manager, freezing or creating the
		// schema throws, the builder still counts as built and cannot be retried.
		isBuilt = true;
		// This needs the context made in preBuild. The epoch manager is started before the schema
		// factory receives the context.
		startEpochManagerIfNeeded(this.creationContext.getEpochManager());
		// Schema edits made through the updater returned by preBuild must be done before this
		// point.
		final IInternalDatastoreStructure structure = schemaUpdater.freeze();
		return createSchemaFactory(structure, this.creationContext, listenersExceptionsHandler)
				.createDatastoreSchema();
	}

	private IDatabaseSchemaUpdater preBuild(final IDatastoreSchemaDescription schemaDescription) {
		if (preBuilt) {
			throw new IllegalStateException("This method should only be called once.");
		}
		// The flag is set before the context and updater are made. If either step throws, preBuild
		// cannot be called again on this builder.
		preBuilt = true;
		// Fixes the configuration from all setter calls made so far. Later settings through
		// BuildableDatastore are rejected.
		this.creationContext = this.creationContextBuilder.build();
		// Get the updater
		this.schemaUpdater = getUpdater(
				schemaDescription,
				this.creationContext.getDictionaryProvider());
		return this.schemaUpdater;
	}

	/**
	 * Gets the datastore schema updater.
	 *
	 * @param datastoreDescription
	 *            The datastore schema description.
	 * @param dictionaryProvider
	 *            The dictionary provider.
	 * @return The schema updater.
	 */
	private IInternalDatastoreSchemaUpdater getUpdater(
			final IDatastoreSchemaDescription datastoreDescription,
			final IApplicationDictionaryProvider dictionaryProvider) {
		// A fresh id is made on each call. The dictionary domain name is derived from it, so each
		// datastore gets its own dictionary domain.
		final DatabaseId databaseId = DatastoreStructureUtil.generateDatabaseId();

		return DatastoreStructureUtil.getUpdater(
				datastoreDescription,
				dictionaryProvider.getOrCreateDictionaryDomain(
						IApplicationDictionaryProvider
								.createSpecificDomainName(
										"DATASTORE",
										databaseId.getId())),
				databaseId);
	}

	/**
	 * Each call returns a new buildable stage bound to this builder. The description is only used
	 * when preBuild runs.
	 */
	@Override
	public IBuildableDatastore setSchemaDescription(
			final IDatastoreSchemaDescription schemaDescription) {
		return new BuildableDatastore(this, schemaDescription);
	}

	/**
	 * Sets the epoch manager policy.
	 *
	 * @param epochManagementPolicy
	 *            The epoch manager policy, which is the class in charge of controlling
	 *            multi-threaded transactions.
	 */
	@Override
	public IDatastoreBuilder setEpochManagementPolicy(
			final IEpochManagementPolicy epochManagementPolicy) {
		creationContextBuilder.epochManager(new EpochManager(epochManagementPolicy));

		return this;
	}

	/**
	 * Sets the epoch manager.
	 *
	 * @param epochManager
	 *            The epoch manager, which is the class in charge of controlling
	 *            multi-threaded transactions.
	 */
	@Override
	public IDatastoreBuilder setEpochManager(final IAdvancedEpochManager epochManager) {
		creationContextBuilder.epochManager(epochManager);
		return this;
	}

	/**
	 * Sets the branch permissions manager.
	 *
	 * @param branchPermissionsManager
	 *            The branches permissions manager
	 */
	@Override
	public IDatastoreBuilder setBranchPermissionsManager(
			final IBranchPermissionsManager branchPermissionsManager) {
		creationContextBuilder.branchPermissionsManager(branchPermissionsManager);
		return this;
	}

	@Override
	public final IDatastoreBuilder setCreationContext(final CreationContext creationContext) {
		creationContextBuilder.applyBuildingOperations(creationContext);
		return this;
	}

	/**
	 * @param listenersExceptionsHandler the listenersExceptionsHandler to set
	 */
	protected void internalSetListenersExceptionsHandler(
			IListenersExceptionsHandler listenersExceptionsHandler) {
		this.listenersExceptionsHandler = listenersExceptionsHandler;
	}

	/**
	 * Builds the datastore implementation.
	 *
	 * @param schema
	 *            The schema to use for the creation. Cannot be {@code null}.
	 * @return The datastore. Not {@code null}.
	 */
	protected IInternalDatastore createDatastore(final IMultiVersionDatastoreSchema schema) {
		// The datastore gets the same creation context that the schema factory received.
		return new Datastore(schema, this.creationContext);
	}

	/**
	 * Creates the schema factory.
	 * 
	 * @param datastoreStructure
	 *            The structure of the datastore.
	 * @param context
	 *            The creation context that will be used to create the datastore.
	 * @param listenersExceptionsHandler
	 *            A handler to handle exceptions thrown by selection listeners.
	 * @return The factory.
	 */
	protected IDatastoreSchemaFactory createSchemaFactory(
			final IInternalDatastoreStructure datastoreStructure,
			final CreationContext context,
			final IListenersExceptionsHandler listenersExceptionsHandler) {
		return new DatastoreSchemaFactory(datastoreStructure, context, listenersExceptionsHandler);
	}
}
