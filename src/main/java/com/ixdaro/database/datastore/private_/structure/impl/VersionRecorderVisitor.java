package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IInternalStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IInternalStoreVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IRecordSetBase;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.impl.DatastoreBaseRewriteContext;
import com.ixdaro.database.datastore.private_.impl.DatastoreStructuralTransaction;
import com.ixdaro.database.datastore.private_.impl.InitializeReferenceOperation;
import com.ixdaro.database.datastore.private_.impl.InitializeSecondaryIndexOperation;
import com.ixdaro.database.datastore.private_.impl.InitializeUniqueIndexOperation;
import com.ixdaro.database.datastore.private_.impl.PartitionOperationUtil;
import com.ixdaro.database.datastore.private_.structure.DatastoreVersionKeys;
import com.ixdaro.database.datastore.private_.structure.action.IAddReferenceAction;
import com.ixdaro.database.datastore.private_.structure.action.IAddStoresAction;
import com.ixdaro.database.datastore.private_.structure.action.IInitializeFieldAction;
import com.ixdaro.database.datastore.private_.structure.action.IInitializeIndexAction;
import com.ixdaro.database.datastore.private_.structure.action.IInitializeReferenceAction;
import com.ixdaro.database.datastore.private_.structure.action.IRebindTargetDictionaryAction;
import com.ixdaro.database.datastore.private_.structure.action.IRebuildIndexDictionaryAction;
import com.ixdaro.database.datastore.private_.structure.action.ISetIndexDictionariesConcurrentAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateFieldsAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateIndexesAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdatePartitioningAction;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.records.internal.IRecordSetReader;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * An update action visitor which adds the new nodes to the MVCC Fork-Join DAG.
 */
public class VersionRecorderVisitor extends AUpdateActionVisitor {

	private static final Logger LOGGER = Logger.getLogger(VersionRecorderVisitor.class.getName());

	/**
	 * The heads of the old DAG, linearized
	 */
	protected final List<? extends IDatastoreSchemaVersion> heads;

	/** Context object to rewrite the versions */
	protected final IVersionTreeRewriting.IVersionRewriteContext versionContext;

	/**
	 * Constructor.
	 *
	 * @param datastoreTransaction An object managing the structural transaction
	 * @param baseContext          An object managing the rewriting of bases
	 * @param heads The heads of the old DAG, linearized
	 * @param versionContext Context object to rewrite the versions
	 */
	public VersionRecorderVisitor(
			final DatastoreStructuralTransaction datastoreTransaction,
			final DatastoreBaseRewriteContext baseContext,
			final Collection<? extends IDatastoreSchemaVersion> heads,
			final IVersionTreeRewriting.IVersionRewriteContext versionContext) {
		super(datastoreTransaction, baseContext);
		// Heads are sorted by ascending epoch id and copied into a list. New store versions are
		// therefore committed oldest head first.
		this.heads = heads.stream().sorted(Comparator.comparingLong(IVersion::getEpochId)).toList();
		this.versionContext = versionContext;
	}

	@Override
	public void visit(final IAddStoresAction action) {
		createVersionsOfNewStores();
	}

	@Override
	public void visit(final IInitializeIndexAction action) {
		// The action must carry a type. An empty Optional throws NoSuchElementException before the
		// switch.
		final IInternalDatastoreStructure.IndexType type = action.getType().get();
		switch (type) {
			case UNIQUE -> initializeUniqueIndex(action);
			case SECONDARY -> initializeSecondaryIndex(action);
			default -> throw new UnsupportedOperationException("Unknown type of index " + type.name());
		}
	}

	@Override
	public void visit(final IInitializeReferenceAction action) {
		final String ownerStoreName = action.getStoreName();
		LOGGER.info(() -> String.format("Initializing reference %s on store %s", action.getReferenceName(), ownerStoreName));
		// Reference initialization is applied to every partition of the owner store only, not to
		// the target store.
		forEachPartition(ownerStoreName, new InitializeReferenceOperation(action.getReferenceMetadata().get(), versionContext));
	}

	@Override
	public void visit(final IUpdatePartitioningAction action) {
		// Each new sub-partition version is attached under its parent version with its key, so the
		// rewritten DAG keeps the new partitioning.
		action.getPartitionVersions().forEach(subPartitionVersion -> versionContext.recordSubVersion(
				subPartitionVersion.getPartitionVersion(),
				subPartitionVersion.getParentVersion(),
				subPartitionVersion.getKey()
		));
	}

	///////////////////// Empty default implementations ////////////////////

	@Override
	public void visit(final IAddReferenceAction action) {
		// Nothing to do
	}

	@Override
	public void visit(final ISetIndexDictionariesConcurrentAction action) {
		// Nothing to do
	}

	@Override
	public void visit(final IUpdateFieldsAction action) {
		// Nothing to do
	}

	@Override
	public void visit(final IUpdateIndexesAction action) {
		// Nothing to do
	}

	@Override
	public void visit(final IRebuildIndexDictionaryAction action) {
		// Nothing to do
	}

	@Override
	public void visit(final IRebindTargetDictionaryAction action) {
		// Nothing to do
	}

	@Override
	public void visit(final IInitializeFieldAction action) {
		// Nothing to do
	}

	/**
	 * Builds an initialized unique index on the given store.
	 *
	 * @param action the initialize index action to execute
	 */
	protected void initializeUniqueIndex(final IInitializeIndexAction action) {
		assert action.getType().get() == IInternalDatastoreStructure.IndexType.UNIQUE : action;
		LOGGER.info(() -> String.format(
				"Initializing unique index on store %s with fields: %s",
				action.getStoreName(),
				action.getFieldNames()
		));
		// The index position must be present, otherwise getAsInt throws before any partition is
		// rewritten.
		forEachPartition(action.getStoreName(), new InitializeUniqueIndexOperation(action.getPosition().getAsInt(), versionContext));
	}

	/**
	 * Initializes indexation of a store.
	 *
	 * @param action the initialize index action to execute
	 */
	protected void initializeSecondaryIndex(final IInitializeIndexAction action) {
		assert action.getType().get() == IInternalDatastoreStructure.IndexType.SECONDARY : action;
		LOGGER.info(() -> String.format(
				"Initializing secondary index on store %s with fields: %s",
				action.getStoreName(),
				action.getFieldNames()
		));
		forEachPartition(action.getStoreName(), new InitializeSecondaryIndexOperation(action.getPosition().getAsInt(), versionContext));
	}

	/**
	 * Rewrites all versions of the partitions in a store.
	 *
	 * @param storeName the store name
	 * @param action    the operation to use to rewrite each version
	 */
	protected void forEachPartition(
			final String storeName,
			final ARewriteVersionOperation action
			) {
		// Previous versions are fetched once per store and reused for every partition.
		final List<? extends IInternalStoreVersion> previousStoreVersions = baseContext.getPreviousStoreVersions(storeName);
		baseContext.forEachBase(
				storeName,
				IStorePartitionView::getPartitionId,
				(partitionId, ignored) -> {
					final List<IInternalStorePartitionVersion> previousPartitionVersions =
							previousStoreVersions.stream()
									.filter(storeVersion -> partitionId <= storeVersion.getMaxPartitionId())
									.map(storeVersion -> storeVersion.getPartition(partitionId))
									.filter(Objects::nonNull)
									.sorted(Comparator.comparingLong(IVersion::getEpochId))
									.collect(Collectors.toList());
					action.rewrite(previousPartitionVersions);
				});
	}

	/**
	 * Create the initial versions for stores.
	 */
	protected void createVersionsOfNewStores() {
		// Retrieve the new stores
		final Set<Integer> newStoreIds =
				datastoreTransaction.getNewStoreIds();

		// Without new stores there is no log line and no epoch mapping.
		if (newStoreIds.isEmpty()) {
			return;
		}

		LOGGER.info(() -> "Creating versions of the new stores");
		final IEpochMapper epochMapper = getEpochMapper();

		// Every new store gets one committed version per old head, stamped with that head's
		// rewritten epoch. Two heads and three new stores give six versions.
		for (final IDatastoreSchemaVersion dsv : heads) {

			// Retrieve the rewritten epoch
			final IEpoch newEpoch = epochMapper.getRewrittenEpoch(dsv.getEpoch());

			// Create a version for each store
			for (Integer id : newStoreIds) {
				final IMultiVersionStore mvStore = datastoreTransaction.getStore(id);
				final IInternalStoreVersion newVersion = mvStore.commit(
						newEpoch
				);
				final String storeName = mvStore.getMetadata().getName();
				// The new store version is recorded as a child of the head it was committed for,
				// keyed by store name.
				versionContext.recordSubVersion(newVersion, dsv, new DatastoreVersionKeys.VersionStoreKey(storeName));
			}
		}
	}

	/**
	 * A object rewriting versions.
	 */
	public static abstract class ARewriteVersionOperation {

		/** Context object to rewrite the versions */
		protected final IVersionTreeRewriting.IVersionRewriteContext versionContext;

		/**
		 * Constructor
		 *
		 * @param versionContext Context object to rewrite the versions
		 */
		protected ARewriteVersionOperation(IVersionTreeRewriting.IVersionRewriteContext versionContext) {
			this.versionContext = versionContext;
		}

		/**
		 * Rewrite the partition versions.
		 */
		protected abstract void rewrite(List<? extends IInternalStorePartitionVersion> partitionVersions);

		/**
		 * Create a record set reader on the new base corresponding to the base of the provided partition.
		 *
		 * @param previousPartition the partition version on an old based
		 * @return a reader on the new version of the provided partition's base
		 */
		protected IRecordSetReader getRecordSetReaderOnNewBase(final IInternalStorePartitionVersion previousPartition) {
			final IRecordSetBase previousRecordSetBase =
					PartitionOperationUtil.getRecordSetBase(previousPartition);
			// The old base is mapped to its rewritten counterpart, so the reader sees the new base
			// rather than the old one.
			final IRecordSetBase newRecordSetBase = versionContext.getRewrittenBase(previousRecordSetBase);
			return newRecordSetBase.createRecordSetReader();
		}
	}

}
