package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.internal.dictionary.ISchemaDictionaryProvider;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.internal.structure.IDatastoreStructure;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.internal.structure.impl.DatastoreStructureUtil;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IDatastoreTransactionContext;
import com.ixdaro.database.datastore.private_.IDictionaryManager;
import com.ixdaro.database.datastore.private_.IInternalDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IStoreAction;
import com.ixdaro.database.datastore.private_.IStoreTransaction;
import com.ixdaro.database.datastore.private_.dictionary.impl.SchemaDictionaryProvider;
import com.ixdaro.database.datastore.private_.query.plan.IDatastoreQueryMonitor;
import com.ixdaro.database.datastore.private_.query.plan.impl.DatastoreQueryMonitor;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.lic.licensing.api.LicenseRuntimeException;
import com.ixdaro.lic.licensing.internal.IxdaRoLicense;
import com.ixdaro.lic.licensing.internal.Licensing;
import com.ixdaro.tech.chunks.internal.memory.ICompressible;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil;
import com.ixdaro.tech.dictionaries.internal.impl.DictionaryProviderFromArray;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IEpochManager;
import com.ixdaro.tech.mvcc.api.IHasId;
import com.ixdaro.tech.mvcc.api.IVersionHistory;
import com.ixdaro.tech.mvcc.internal.IAdvancedEpochManager;
import com.ixdaro.tech.mvcc.internal.IEpochCreator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;

/**
 * Base class holding the stores, dictionaries and version history of a datastore schema.
 *
 */
public class DatastoreSchemaBase implements ICompressible {

	/**
	 * The completion sync is ignored, so the rollback runs directly when the action is submitted
	 * and adds no pending work.
	 */
	protected static final IStoreAction ROLLBACK_ACTION = (sync, target) -> target.rollback();
	protected static final IStoreAction DESTROY_ACTION = (sync, target) -> target.destroy();

	@Getter
	protected final DatabaseId databaseId;
	@Getter
	protected final IInternalDatastoreStructure datastoreStructure;
	@Getter
	protected final IDatastoreSchemaQueryMetadata queryMetadata;
	protected final IDictionaryManager dictionaryManager;
	@Getter
	protected final IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> storeGraph;
	/**
	 * Indexed by store id, so a slot may be null where no store has that id; callers must check or
	 * use allStoresIds.
	 */
	protected final MultiVersionStore[] stores;
	protected final AtomicInteger currentTransactions;
	protected final CreationContext creationContext;
	/**
	 * Handles the lifecycle of each datastore version.
	 */
	@Getter
	protected final IVersionHistory<IInternalDatastoreSchemaVersion> versionHistory;
	/**
	 * Ids of the non-null slots of stores only, in slot order, so iterating it never hits an empty
	 * slot.
	 */
	protected final int[] allStoresIds;

	/**
	 * Builds a datastore for the given values.
	 *
	 * @param databaseId The database id for this database.
	 * @param datastoreStructure The structured data (nodes, ordered fields and their types).
	 * @param metadata The schema metadata of the stores.
	 * @param stores An array representing the stores of the datastore, at the index corresponding to
	 * their ID.
	 * @param storeGraph The graph of the {@link IMultiVersionStore} indexed by their name.
	 * @param dictionaryManager The dictionary manager of the stores.
	 * @param creationContext The context providing the epoch manager and epoch creator.
	 */
	public DatastoreSchemaBase(
			DatabaseId databaseId,
			IDatastoreStructure datastoreStructure,
			IDatastoreSchemaMetadata metadata,
			MultiVersionStore[] stores,
			IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> storeGraph,
			IDictionaryManager dictionaryManager,
			CreationContext creationContext) {
		// Runs before any field is set, so a license failure throws before a version history is
		// registered with the epoch manager.
		DatastoreSchemaBase.checkLicense(stores, databaseId);

		this.databaseId = databaseId;
		this.datastoreStructure = (IInternalDatastoreStructure) datastoreStructure;
		this.stores = stores;
		this.dictionaryManager = dictionaryManager;
		this.creationContext = creationContext;
		this.storeGraph = storeGraph;
		this.currentTransactions = new AtomicInteger(0);
		this.queryMetadata = DatastoreSchemaBase.createQueryMetadata(metadata, dictionaryManager);
		// Must follow the assignment of this.stores, which it reads.
		this.allStoresIds = DatastoreSchemaBase.collectStoreIds(this.stores);

		// Registers the version history, whose handler sends metrics on released and discarded versions.
		final HistoryEntry historyKey = new HistoryEntry();
		// The history key is an inner HistoryEntry, so compressing the history compresses this
		// whole schema, and the history id is the database id.
		IAdvancedEpochManager epochManager = this.creationContext.getEpochManager();
		final IVersionHistory<IInternalDatastoreSchemaVersion> versionHistory =
				epochManager.createVersionHistory(
						historyKey,
						new VersionLifecycleHandlerForObservability()
				);
		this.versionHistory = versionHistory;
	}

	/**
	 * Checks the license.
	 *
	 * @param stores A array of stores.
	 * @param id The {@link DatabaseId}.
	 * @throws LicenseRuntimeException Thrown either if the license is not present or it does not
	 * enable datastore features and multiple stores are defined.
	 */
	private static void checkLicense(final MultiVersionStore[] stores, final DatabaseId id) {
		IxdaRoLicense license = Licensing.getLicense();
		if (!Licensing.checkLicense()) {
			throw new LicenseRuntimeException("Check that your license is correctly installed.");
		}
		// A schema with zero or one store passes without the datastore component; two or more need
		// it.
		if (!license.getDatastoreEnabled() && stores.length > 1) {
			throw new LicenseRuntimeException(
					"Check that your license enables the 'datastore' component. If not, only one store can be defined in the schema of "
							+ id.getId() + ", instead of " + stores.length);
		}
	}

	/**
	 * Creates the {@link DatastoreSchemaQueryMetadata} object containing the schema's dictionary
	 * providers and query monitor.
	 *
	 * @param metadata The schema whose dictionary providers to write down.
	 * @param dictionaryManager The root dictionary manager from which to retrieve dictionaries.
	 */
	protected static DatastoreSchemaQueryMetadata createQueryMetadata(
			IDatastoreSchemaMetadata metadata,
			IDictionaryManager dictionaryManager) {
		// Collectors.toMap throws IllegalStateException if a store name occurs twice.
		final Map<String, DictionaryProviderFromArray> providersByStoreNames =
				metadata.getStoreNames().stream().collect(Collectors.toMap(Function.identity(),
						storeName -> new DictionaryProviderFromArray(
								dictionaryManager.getDictionaries(storeName))));
		return new DatastoreSchemaQueryMetadata(metadata,
				new SchemaDictionaryProvider(metadata, providersByStoreNames),
				new DatastoreQueryMonitor());
	}

	/**
	 * Returns an array containing all the IDs of the {@link IMultiVersionStore} enclosed by
	 * {@code stores}, as IDs are defined by {@link IStoreMetadata#getId()}.
	 */
	protected static int[] collectStoreIds(final IMultiVersionStore[] stores) {
		// Null slots are skipped, so an array with gaps yields fewer ids than its length.
		return Stream.of(stores)
				.filter(Objects::nonNull)
				.mapToInt(store -> store.getMetadata().getId())
				.toArray();
	}


	/**
	 * Returns the dictionary manager of this schema.
	 */
	public IDictionaryManager getDictionaryManager() {
		return this.dictionaryManager;
	}

	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		final TasksPerNumaNode toRun = TasksPerNumaNode.empty();
		// Each store's tasks are merged first, then the dictionary manager's, into one set the
		// caller runs.
		for (final int storeId : this.allStoresIds) {
			toRun.merge(this.getStore(storeId).compress(destroyOnly));
		}
		toRun.merge(this.dictionaryManager.compress(destroyOnly));
		return toRun;
	}

	public int getMaxStoreId() {
		// Returns -1 when there are no stores, so max + 1 still gives a size of zero.
		return Arrays.stream(this.allStoresIds).max().orElse(-1);
	}

	/**
	 * Returns the {@link MultiVersionStore} associated to the provided {@code storeId} or
	 * {@code null} if no such store exists.
	 */
	public MultiVersionStore getStore(final int storeId) {
		// An id in a gap returns null; an id outside the array throws
		// ArrayIndexOutOfBoundsException.
		return this.stores[storeId];
	}

	/**
	 * Returns the {@link MultiVersionStore} associated to the provided {@code storeName}.
	 */
	public MultiVersionStore getStore(final String storeName) {
		// With DatastoreSchemaMetadata an unknown name throws IllegalArgumentException rather than
		// returning null.
		return this.stores[this.queryMetadata.getMetadata().getStoreId(storeName)];
	}

	public ISchemaDictionaryProvider getDictionaryProvider() {
		return this.queryMetadata.getDictionaries();
	}

	public IDatastoreQueryMonitor getQueryMonitor() {
		return this.queryMetadata.getQueryMonitor();
	}

	/**
	 * Returns the {@link IAdvancedEpochManager} that maintains the epochs of this database.
	 *
	 */
	public IAdvancedEpochManager getEpochManager() {
		return this.creationContext.getEpochManager();
	}

	/**
	 * Returns the {@link IEpochCreator} of this database.
	 *
	 */
	public IEpochCreator getEpochCreator() {
		return this.creationContext.getEpochCreator();
	}

	/**
	 * Computes, for each store id, the ids of the stores reachable from that store, the store itself
	 * included.
	 */
	protected static int[][] computeReachedIds(final IDirectedMultiGraph<String, IMultiVersionStore, ?> graph) {
		// The result is sized by the largest id. For nodes with ids 0 and 3 it has length 4, and
		// rows 1 and 2 stay null.
		final int maxStoreId =
				graph.getNodes().stream().mapToInt(entry -> entry.getValue().getMetadata().getId()).max().orElse(-1);

		final int[][] result = new int[maxStoreId + 1][];

		for (final Map.Entry<String, IMultiVersionStore> e : graph.entrySet()) {
			final Set<String> included = new HashSet<>();
			included.add(e.getKey());
			// The store is added explicitly, so it is always in its own row even when no cycle
			// leads back to it.
			included.addAll(graph.getReached(included));

			// Ids follow HashSet iteration order, so a row is not sorted.
			final int[] subResult = new int[included.size()];
			int i = 0;
			for (String s : included) {
				subResult[i++] = graph.get(s).getMetadata().getId();
			}
			result[e.getValue().getMetadata().getId()] = subResult;
		}
		return result;
	}

	/**
	 * Flushes the transactions of the given stores twice.
	 * <p>
	 * The second {@link IStoreTransaction#flushStore(CountedCompleter) flush} handles the records
	 * that the first one may have added to referenced stores.
	 *
	 */
	public void prepareCommit(final int[] storeIds) {
		// Preliminary flush: update all transactions
		flushStoresTransactions(storeIds);
		// Final flush: in case "auto-referenced" entities were added.
		flushStoresTransactions(storeIds);
	}

	/**
	 * Rolls back the transactions of the given stores.
	 */
	public void rollback(final int[] storeIds) {
		doForEachStore(storeIds, ROLLBACK_ACTION);
	}

	/**
	 * Commits the changes of the given stores, which were previously prepared in
	 * {@link #prepareCommit(int[])}, with the given datastore epoch.
	 */
	public void commitStores(final IEpoch epoch, final int[] storeIds) {
		// The epoch is captured per call; each store commits asynchronously against the shared
		// sync.
		doForEachStore(storeIds, (sync, target) -> target.asyncCommit(sync, epoch));
	}



	/**
	 * Actions share one sync, and invoke only returns after every task attached to it has
	 * completed, so callers see all stores done.
	 */
	protected void doForEachStore(final int[] ids, final IStoreAction action) {
		final CompletionSync sync = new CompletionSync();
		for (final int storeLocked : ids) {
			final MultiVersionStore store = getStore(storeLocked);
			if (store != null) {
				// ids without a store are skipped
				action.submit(sync, store);
			}
		}
		sync.invoke();
	}

	/**
	 * Destroys all the stores.
	 */
	public void destroy() {
		// Uses allStoresIds so that empty slots are never destroyed.
		doForEachStore(allStoresIds, DESTROY_ACTION);
	}


	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}

	public void revertToVersion(IDatastoreSchemaVersion targetVersion) {
		// Ids run from 0 to storeCount - 1, including gaps, which doForEachStore skips because
		// their slot is null.
		final int[] ids = new int[queryMetadata.getMetadata().getStoreCount()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = i;
		}
		doForEachStore(
				ids,
				(completer, target) -> {
					//check whether it already contains the target store version
					final IStoreVersion targetStoreVersion =
							DatastoreStructureUtil.unwrap(targetVersion.getStore(target.getMetadata().getName()));
					final IStoreVersion latestStoreVersion = target.getMostRecentVersion();

					// A store already at the target epoch is left untouched; otherwise a
					// transaction is created if needed to hold the revert.
					if (latestStoreVersion.getEpochId() != targetStoreVersion.getEpochId()) {
						target.getOrCreateTransaction().submitRevertToVersion(targetStoreVersion);
					}
				});
	}


	/**
	 * Calls {@link IStoreTransaction#flushStore(CountedCompleter)} for all the provided id. If the
	 * store does not have a current transaction nothing is done.
	 *
	 * @see #prepareCommit(int[])
	 */
	public void flushStoresTransactions(final int[] storeIds) {
		doForEachStore(storeIds, FLUSH_STORE_ACTION);
	}

	/**
	 * Sets up the given transaction context in the stores having the given IDs.
	 *
	 * @param context The transaction context to use.
	 * @param storeIdsToLock The stores to set the context into.
	 */
	public void setUpTransactionContext(
			final IDatastoreTransactionContext context,
			final int[] storeIdsToLock) {
		// Unlike doForEachStore there is no null check, so every id must have a store or a
		// NullPointerException is thrown.
		for (final int id : storeIdsToLock) {
			getStore(id).setTransactionContext(context);
		}
	}

	/**
	 * Unset the transaction context associated with the transaction able to lock the stores having the
	 * given IDs.
	 *
	 * @param storeIdsToLock The ids of the stores to unlock.
	 */
	public void tearDownTransactionContext(final int[] storeIdsToLock) {
		// Must be given the same ids as setUpTransactionContext, since each store is expected to
		// hold a context to unset.
		for (final int id : storeIdsToLock) {
			getStore(id).unsetTransactionContext();
		}
	}

	/**
	 * An entry key in the history of versions.
	 */
	protected class HistoryEntry implements ICompressible, IHasId {

		@Override
		public ATasksPerNumaNode compress(boolean destroyOnly) {
			// Compressing the history entry compresses every store and the dictionaries of the
			// enclosing schema.
			return DatastoreSchemaBase.this.compress(destroyOnly);
		}

		@Override
		public String getId() {
			return DatastoreSchemaBase.this.databaseId.getId();
		}

	}

	/**
	 * The sync is passed to flushStore so the flush joins the work that doForEachStore waits for.
	 */
	protected static final IStoreAction FLUSH_STORE_ACTION = (sync, target) -> {
		final IStoreTransaction t = target.getTransaction();
		// stores without a current transaction are skipped
		if (null != t) {
			t.flushStore(sync);
		}
	};

	/**
	 * Sends metrics when a datastore version is released or discarded.
	 */
	protected class VersionLifecycleHandlerForObservability
			implements IEpochManager.IVersionLifecycleHandler<IInternalDatastoreSchemaVersion> {

		@Override
		public void afterRelease(IInternalDatastoreSchemaVersion releasedVersion) {
			// The default handling runs first, and the metric is sent only after it returns.
			IEpochManager.IVersionLifecycleHandler.super.afterRelease(releasedVersion);

			MetricsUtil.sendSum(
					"datastore.epoch.released",
					Map.of("datastore.name", DatastoreSchemaBase.this.getDatabaseId().getId())
			);
		}

		@Override
		public void onDiscard(IInternalDatastoreSchemaVersion discardedVersion) {
			IEpochManager.IVersionLifecycleHandler.super.onDiscard(discardedVersion);

			MetricsUtil.sendSum(
					"datastore.epoch.deleted",
					Map.of("datastore.name", DatastoreSchemaBase.this.getDatabaseId().getId())
			);
		}
	}

}
