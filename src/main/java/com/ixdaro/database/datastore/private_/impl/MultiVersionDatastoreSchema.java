/*
 * Maintains a multi-version datastore schema: a replaceable DatastoreSchemaBase holds the stores,
 * store graph, dictionaries and epoch manager, and each commit records a DatastoreSchemaVersion
 * that snapshots every store's most recent version in the version history and makes it the latest.
 * Continuous selections are kept in a SelectionManager, and each change to listeners or
 * commit-time triggers rebuilds the transaction impact plan through computePlans under
 * listenerLock. Transaction notifications follow a fixed order: fireTransactionStarted raises the
 * running-transaction count, and fireTransactionCommitted or fireTransactionRolledback lowers it
 * again. Structural changes run a DatastoreStructuralTransaction whose commit calls commitNewBase,
 * which swaps the base, re-registers listeners in a new selection manager and rebuilds the plans.
 * Gauges for the schema, its tables and partitions are registered once per key and released by
 * close.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager.IUpdateWhereProcedure;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.internal.dictionary.ISchemaDictionaryProvider;
import com.ixdaro.database.datastore.internal.query.impl.DatastoreQueryHelper;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.internal.selection.IContinuousCompositeSelection;
import com.ixdaro.database.datastore.internal.selection.IContinuousSelection;
import com.ixdaro.database.datastore.internal.selection.IListenersExceptionsHandler;
import com.ixdaro.database.datastore.internal.structure.IDatastoreStructure;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IDatastoreTransactionContext;
import com.ixdaro.database.datastore.private_.IDictionaryManager;
import com.ixdaro.database.datastore.private_.IInternalDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IInternalStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IInternalStoreVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IMultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.ISelectionManager;
import com.ixdaro.database.datastore.private_.IStoreTransaction;
import com.ixdaro.database.datastore.private_.monitoring.export.IDatastoreMetricExporter;
import com.ixdaro.database.datastore.private_.plan.impl.TransactionImpactPlanExecutor;
import com.ixdaro.database.datastore.private_.plan.impl.TransactionPlanner;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.query.impl.RecordFlattenerFactory;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledCondition;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.database.datastore.private_.query.plan.condition.impl.ConditionCompiler;
import com.ixdaro.database.datastore.private_.structure.IStructureUpdatePlan;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;
import com.ixdaro.tech.core.internal.graph.impl.DirectedMultiGraph;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil.GaugeInfo;
import com.ixdaro.tech.core.internal.monitoring.JmxChildren;
import com.ixdaro.tech.core.internal.monitoring.JmxOperation;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IHeadInfo;
import com.ixdaro.tech.mvcc.api.IVersionHistory;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownEpochException;
import com.ixdaro.tech.mvcc.internal.IAdvancedEpochManager;
import com.ixdaro.tech.mvcc.internal.IEpochCreator;
import com.ixdaro.tech.mvcc.internal.impl.AMultiVersion;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;
import com.ixdaro.tech.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import lombok.Getter;

/**
 * @see IMultiVersionDatastoreSchema
 */
public class MultiVersionDatastoreSchema extends AMultiVersion<DatastoreSchemaVersion>
		implements IMultiVersionDatastoreSchema, IDatastoreMetricExporter {

	/**
	 * Replaced as a whole by commitNewBase after a structural transaction, so code that must act
	 * on one base across several steps copies it into a local first, as transformStructure does.
	 */
	protected volatile DatastoreSchemaBase base;
	/**
	 * Number of transactions started but not yet committed or rolled back: incremented in
	 * fireTransactionStarted, decremented in the finally blocks of fireTransactionCommitted and
	 * fireTransactionRolledback, and read by register to decide whether a new selection can be
	 * told it is ready.
	 */
	protected final AtomicInteger currentTransactions;
	/**
	 * Swapped under listenerLock in commitNewBase for a manager built on the new store graph, with
	 * the previous listeners carried over.
	 */
	protected volatile SelectionManager selectionManager;
	/**
	 * Rebuilt by computePlans whenever listeners or commit-time triggers change or the base is
	 * swapped; fireUpdate always uses the one built last.
	 */
	private TransactionImpactPlanExecutor transactionImpactPlanExecutor;
	/**
	 * Local lock to protect listeners registration/de-registration
	 */
	protected final Object listenerLock = new Object();

	/**
	 * Holds the actual {@link MetricsUtil.GaugeInfo gauges} to use to avoid registering multiple
	 * times the same partition gauge.
	 */
	private final Map<GaugeInfo, AutoCloseable> partitionGauges = new ConcurrentHashMap<>();
	/**
	 * Holds the actual {@link MetricsUtil.GaugeInfo gauges} to use to avoid registering multiple
	 * times the same schema gauge.
	 */
	private final Map<GaugeInfo, AutoCloseable> schemaGauges = new ConcurrentHashMap<>();

	/**
	 * Logger for this class.
	 */
	private final Logger logger = Logger.getLogger(this.getClass().getName());

	/**
	 * Count of completed structural transformations, starting at 0 and raised only after a
	 * transformStructure commit returns normally.
	 */
	@Getter private int schemaVersion;

	/**
	 * Creates an {@link IMultiVersionDatastoreSchema}.
	 *
	 * @param id the database id
	 * @param datastoreStructure the internal datastore structure
	 * @param metadata the datastore metadata
	 * @param stores all the stores to manage
	 * @param storeGraph the graph of stores
	 * @param dictionaryManager the dictionary manager
	 * @param creationContext a context to create internal components
	 * @param listenersExceptionsHandler a listener exceptions handler
	 */
	public MultiVersionDatastoreSchema(
			final DatabaseId id,
			final IDatastoreStructure datastoreStructure,
			final IDatastoreSchemaMetadata metadata,
			final MultiVersionStore[] stores,
			final IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> storeGraph,
			final IDictionaryManager dictionaryManager,
			final CreationContext creationContext,
			final IListenersExceptionsHandler listenersExceptionsHandler) {
		
		// The base must exist before anything else, because the version history registered next
		// and the initial version both come from it.
		this.base = new DatastoreSchemaBase(
				id,
				datastoreStructure,
				metadata,
				stores,
				storeGraph,
				dictionaryManager,
				creationContext);

		// Lets the epoch manager track this schema's version history.
		creationContext.getEpochManager().addOrUpdateVersionHistory(this.base.getVersionHistory());

		// The initial version at INITIAL_EPOCH snapshots the most recent version of each store in
		// the base.
		final DatastoreSchemaVersion initialVersion =
				this.createNewVersion(this.base, Epoch.INITIAL_EPOCH);
		this.base.getVersionHistory().record(initialVersion);

		// Recorded in the history first, then published as the latest version.
		this.setLatest(initialVersion);

		// The manager gets the ids reached in the store graph and computePlans as a callback, so
		// it can ask for plans to be rebuilt.
		this.selectionManager =
				new SelectionManager(
						DatastoreSchemaBase.computeReachedIds(this.base.getStoreGraph()),
						this::computePlans,
						listenersExceptionsHandler);

		this.currentTransactions = new AtomicInteger(0);

		this.schemaVersion =0;
		// Builds the first impact plan; it needs the selection manager set above, and without it
		// fireUpdate would have no executor to call.
		this.computePlans();
	}

	@Override
	public DatabaseId getId() {
		return this.base.getDatabaseId();
	}

	public IInternalDatastoreStructure getDatastoreStructure() {
		return this.base.getDatastoreStructure();
	}

	public void transformStructure(final IInternalDatastoreStructure newStructure, final IStructureUpdatePlan updatePlan, final IEpochMapper epochMapper) {
		// The base is read once so that the stores locked, the transaction's input and the stores
		// unlocked in finally all belong to the same base, even though commitNewBase replaces
		// this.base during commit.
		final DatastoreSchemaBase base = this.base;
		// Every store of the current base is locked, because a structural change can touch all of
		// them.
		final int[] lockedStores = base.allStoresIds;
		// The transaction calls back into commitNewBase when it commits, and runs the after-commit
		// actions the update plan builds for this schema.
		final DatastoreStructuralTransaction tx = new DatastoreStructuralTransaction(
				base,
				newStructure,
				updatePlan,
				this::commitNewBase,
				updatePlan.getAfterCommitActions(this),
				epochMapper);
		assert !tx.isEmpty();
		try {
			// The transaction context must be set up on the locked stores before prepareCommit
			// runs.
			base.setUpTransactionContext(tx, lockedStores);
			try {
				// If preparation fails, the transaction is rolled back and the original exception
				// is rethrown, with any rollback failure attached as suppressed; commit is then
				// never attempted and schemaVersion stays unchanged.
				tx.prepareCommit(null);
			} catch (RuntimeException e) {
				try {
					tx.rollback();
				} catch (RuntimeException rollbackException) {
					e.addSuppressed(rollbackException);
				}
				throw e;
			}
			// If commit throws, schemaVersion is not incremented; either way the finally block
			// releases the locks.
			tx.commit(null);
			schemaVersion ++ ;
		} finally {
			// Releases exactly the store ids locked above, on success or failure.
			base.tearDownTransactionContext(lockedStores);
		}
	}

	@Override
	public IDatastoreSchemaQueryMetadata getQueryMetadata() {
		return this.base.getQueryMetadata();
	}

	@Override
	public IAdvancedEpochManager getEpochManager() {
		return this.base.getEpochManager();
	}

	@Override
	public IEpochCreator getEpochCreator() {
		return this.base.getEpochCreator();
	}

	@Override
	public IVersionHistory<? extends IInternalDatastoreSchemaVersion> getVersionHistory() {
		return this.base.getVersionHistory();
	}

	@Override
	public IDictionaryManager getDictionaryManager() {
		return this.base.getDictionaryManager();
	}

	@Override
	public IInternalDatastoreSchemaVersion getVersion(final long epochId) throws UnknownEpochException {
		// Looks up the version recorded for exactly this epoch; an unknown epoch raises
		// UnknownEpochException.
		return this.getVersionHistory().getExactVersion(epochId);
	}

	@Override
	public IInternalDatastoreSchemaVersion getHead(final String branch) throws UnknownBranchException {
		return this.getVersionHistory().getHead(branch);
	}

	@Override
	public Map<String, ? extends IHeadInfo<? extends IInternalDatastoreSchemaVersion>> getHeadInfos() {
		return this.getVersionHistory().getHeads();
	}

	@Override
	public Set<String> getBranches() {
		return this.getVersionHistory().getBranchNames();
	}

	/**
	 * Builds the current graph of tables.
	 *
	 * @param storeVersions the latest store versions
	 * @return the graph of stores
	 */
	protected static IDirectedMultiGraph<String, IStoreVersion, IReferenceMetadata> buildStoreGraph(
			final IStoreVersion[] storeVersions) {
		// Two passes: the first adds one node per non-null store version, keyed by store name; the
		// second adds an edge for each reference, from the owner's name to the target store name.
		// For example, store A referencing store B gives nodes A and B and an edge A to B carrying
		// that reference's metadata.
		final IDirectedMultiGraph<String, IStoreVersion, IReferenceMetadata> result =
				new DirectedMultiGraph<>();
		for (final IStoreVersion storeVersion : storeVersions) {
			if (storeVersion != null) {
				result.addNode(storeVersion.getMetadata().getName(), storeVersion);
			}
		}

		for (final Entry<String, IStoreVersion> entry : result.entrySet()) {
			final IStoreVersion owner = entry.getValue();
			for (final IReferenceMetadata ref : owner.getReferences()) {
				result.addEdge(entry.getKey(), ref.getTargetStoreName(), ref);
			}
		}

		return result;
	}

	@Override
	public IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> getStoreGraph() {
		return this.base.getStoreGraph();
	}

	@Override
	public MultiVersionStore getStore(final int storeId) {
		return this.base.getStore(storeId);
	}

	@Override
	public MultiVersionStore getStore(final String storeName) {
		return this.base.getStore(storeName);
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return this.base.compress(destroyOnly);
	}

	@Override
	public Collection<IContinuousCompositeSelection> getListeners() {
		return this.selectionManager.getListeners();
	}

	@Override
	public ISelectionManager.ISelectionChangeListener getSelectionChangeListener() {
		return this.selectionManager.getSelectionChangeListener();
	}

	@Override
	public IListenersExceptionsHandler getListenersExceptionsHandler() {
		return this.selectionManager.getListenersExceptionsHandler();
	}

	@Override
	public void register(final IContinuousCompositeSelection continuousSelection) {
		// Registration, plan rebuild and the ready check all happen under the same lock, so they
		// cannot interleave with another registration or removal.
		synchronized (this.listenerLock) {
			this.selectionManager.register(continuousSelection);
			this.computePlans();

			// While any transaction is running, the ready call is skipped for the new selection.
			if (this.currentTransactions.get() == 0) {
				continuousSelection.isReadyForListen();
			}
		}
	}

	@Override
	public void unregister(IContinuousSelection selection) {
		synchronized (this.listenerLock) {
			// Only stops the selection; the selection manager and the plans are left as they are.
			selection.stop();
		}
	}

	@Override
	public void unregister(IContinuousCompositeSelection selection) {
		synchronized (this.listenerLock) {
			// Plans are rebuilt after removal so the impact plan no longer includes the removed
			// selection.
			this.selectionManager.unregister(selection);
			this.computePlans();
		}
	}

	/**
	 * Recomputes the transaction impact plans and the listeners per store.
	 */
	protected void computePlans() {
		// The lock is reentrant, so callers that already hold listenerLock (register, unregister,
		// trigger registration, commitNewBase) can call this directly.
		synchronized (this.listenerLock) {
			final Collection<? extends IContinuousCompositeSelection> listeners =
					selectionManager.getListeners();
			// The planner is built over the current store graph, so after a base swap this must
			// run again to plan against the new stores.
			this.transactionImpactPlanExecutor =
					new TransactionPlanner(this.getStoreGraph()).createImpactPlanExecutor(listeners);
			this.selectionManager.recomputeListenersPerStore();
		}
	}

	@Override
	public void fireTransactionStarted(
			final int[] lockedStoreIds, final IEpoch epoch, final ITransactionInformation info) {
		// Counted before any listener is notified; the matching decrement happens when the
		// transaction is committed or rolled back.
		this.currentTransactions.incrementAndGet();
		// Only the selections the manager associates with the locked stores are told that a
		// transaction started.
		final Collection<IContinuousCompositeSelection> listenersToNotify =
				this.selectionManager.getContinuousSelectionsToNotify(lockedStoreIds);
		for (final IContinuousCompositeSelection listener : listenersToNotify) {
			listener.transactionStarted(epoch, info);
		}
	}

	/**
	 * Applies the impact of the update of the given store IDs to the continuous selections.
	 */
	@Override
	public void fireUpdate(
			final int[] committedStoreIds, boolean full) {
		// Delegates to the executor from the latest computePlans call, passing this schema as the
		// target of the impact.
		this.transactionImpactPlanExecutor.applyTransactionImpact(committedStoreIds, this);
	}

	@Override
	public void fireTransactionCommitted(final int[] lockedStoreIds, final IEpoch epoch) {
		try {
			final Collection<IContinuousCompositeSelection> listenersToNotify =
					this.selectionManager.getContinuousSelectionsToNotify(lockedStoreIds);
			// We collect the exceptions to make sure that they won't prevent other continuous
			// selection from running.
			final List<Exception> exceptions = new ArrayList<>();
			// Each listener runs in its own try block, so one failure does not keep later
			// listeners from being notified.
			for (final IContinuousCompositeSelection listener : listenersToNotify) {
				try {
					listener.transactionCommitted(epoch);
				} catch (Exception e) {
					exceptions.add(e);
				}
			}
			// The epoch manager is told of the commit after all listeners have run, whether or not
			// any of them failed.
			this.base.getEpochManager().onCommit(epoch);
			if (!exceptions.isEmpty()) {
				// All listener failures are combined into one exception; for example, two failing
				// listeners give one IxdaRoRuntimeException with two suppressed exceptions.
				IxdaRoRuntimeException finalException = new IxdaRoRuntimeException(
						"Exception while notifying listeners of commit to version " + epoch);
				exceptions.forEach(finalException::addSuppressed);
				throw finalException;
			}
		} finally {
			// Runs even when the combined exception is thrown, so the running-transaction count is
			// always lowered.
			this.currentTransactions.decrementAndGet();
		}
	}

	@Override
	public void fireTransactionRolledback(final int[] lockedStoreIds) {
		try {
			final Collection<IContinuousCompositeSelection> listenersToNotify =
					this.selectionManager.getContinuousSelectionsToNotify(lockedStoreIds);
			// Here a listener that throws ends the loop for the remaining listeners, though the
			// count is still lowered in finally.
			for (final IContinuousCompositeSelection listener : listenersToNotify) {
				listener.transactionRolledBack();
			}
		} finally {
			this.currentTransactions.decrementAndGet();
		}
	}

	@Override
	public void prepareCommit(final int[] storeIds) {
		this.base.prepareCommit(storeIds);
	}

	@Override
	public void flushStoresTransactions(final int[] storeIds) {
		this.base.flushStoresTransactions(storeIds);
	}

	@Override
	public void rollback(final int[] storeIds) {
		this.base.rollback(storeIds);
	}

	@Override
	public IInternalDatastoreSchemaVersion commit(final IEpoch epoch, final int[] storeIds) {
		// Stores are committed first so that createNewVersion picks up their newly committed
		// versions for this epoch.
		this.base.commitStores(epoch, storeIds);
		final DatastoreSchemaVersion newVersion = this.createNewVersion(this.base, epoch);
		this.base.getVersionHistory().record(newVersion);
		this.setLatest(newVersion);
		// Runs after every commit; because gauges are keyed in maps with computeIfAbsent, only
		// gauges not yet in the maps are registered, such as those of new partitions.
		initializeMeters();
		return newVersion;
	}

	/**
	 * Replaces the current {@link #base datastore schema base} with a new one.
	 *
	 * @param latestVersion the latest version to set up
	 */
	protected void commitNewBase(final DatastoreSchemaVersion latestVersion) {
		// The version passed in carries the new base; it becomes the current base and the latest
		// version before the stores are updated.
		this.base = latestVersion.base;
		this.setLatest(latestVersion);
		// Registers the new base's version history with the epoch manager.
		this.getEpochManager().addOrUpdateVersionHistory(this.base.getVersionHistory());

		for (final MultiVersionStore mvStore : this.base.stores) {
			if (mvStore != null) {
				// Each store gets the version stored at its own id in the new schema version's
				// store array.
				mvStore.commitNewLatest(latestVersion.storeVersions[mvStore.getMetadata().getId()]);
			}
		}

		synchronized (this.listenerLock) {
			// Set up new selection manager
			final SelectionManager newSelectionManager =
					new SelectionManager(
							DatastoreSchemaBase.computeReachedIds(this.base.getStoreGraph()),
							this::computePlans,
							this.selectionManager.getListenersExceptionsHandler());

			// Existing listeners are moved into the new manager before it replaces the old one,
			// and plans are rebuilt afterwards against the new graph.
			this.selectionManager.getListeners().forEach(newSelectionManager::register);
			this.selectionManager = newSelectionManager;
			this.computePlans();
		}
	}

	@Override
	public void throwOnContinuousSelections() {
		// Checked under the listener lock so that no selection can be registered between the check
		// and its result.
		synchronized (this.listenerLock) {
			if (!this.selectionManager.getListeners().isEmpty()) {
				throw new UnsupportedOperationException(
						"It is not currently possible to update the schema structure with continuous selections. "
								+ "Please remove them before proceeding.");
			}
		}
	}

	/**
	 * Builds the new most recent version of the schema for given epoch.
	 *
	 * @param base the base of the schema version to create
	 * @param epoch epoch of new version
	 * @return the new version of the schema
	 */
	protected DatastoreSchemaVersion createNewVersion(
			final DatastoreSchemaBase base, final IEpoch epoch) {
		// The new epoch must be strictly later than the most recent schema version's: with a
		// latest version at epoch 5, a new version at epoch 5 or 4 throws.
		final DatastoreSchemaVersion mostRecentVersion = this.getMostRecentVersion();
		if ((null != mostRecentVersion) && (mostRecentVersion.getEpoch().getId() >= epoch.getId())) {
			throw new IllegalStateException(
					"Datastore schema version "
							+ mostRecentVersion.getEpoch()
							+ "must not be ahead of new epoch "
							+ epoch);
		}
		// The array is indexed by store id from 0 through the maximum id inclusive, with null
		// where no store exists; for example, a maximum id of 3 with stores 0, 2 and 3 gives
		// length 4 and null at index 1.
		final IInternalStoreVersion[] storeVersions =
				IntStream.rangeClosed(0, base.getMaxStoreId())
						.mapToObj(base::getStore)
						.map(
								mvStore -> {
									if (mvStore == null) {
										return null;
									}

									final IInternalStoreVersion storeVersion =
											mvStore.getMostRecentVersion();
									// A store version may be older than or equal to the new epoch,
									// as for stores a commit did not touch, but never newer: a
									// store at epoch 7 fails a schema version at epoch 6.
									if (epoch.getId() < storeVersion.getEpochId()) {
										throw new IllegalStateException(
												"When creating version at epoch "
														+ epoch
														+ ", got unexpected "
														+ storeVersion);
									}
									return storeVersion;
								})
						.toArray(IInternalStoreVersion[]::new);
		return new DatastoreSchemaVersion(base, epoch, storeVersions);
	}

	@Override
	public void revertToVersion(IDatastoreSchemaVersion targetVersion) {
		this.base.revertToVersion(targetVersion);
	}

	@JmxOperation(desc = "Enable data collection to recommend indexes for store", params = {})
	public void enableStoreIndexRecommendation() {
		this.base.getQueryMonitor().enableStoreIndexRecommendation();
	}

	@JmxOperation(desc = "Disable data collection to recommend indexes for store", params = {})
	public void disableStoreIndexRecommendation() {
		this.base.getQueryMonitor().disableStoreIndexRecommendation();
	}

	@JmxChildren
	public Map<String, Object> getChildren() {
		Map<String, Object> children = new HashMap<>();

		// One monitor per node of the store graph, keyed by store name; each node value is cast to
		// MultiVersionStore.
		for (Entry<String, IMultiVersionStore> entry : base.getStoreGraph().getNodes()) {
			final IMultiVersionStore store = entry.getValue();
			final String storeName = entry.getKey();
			children.put(storeName, new MultiVersionStoreMonitor(this, (MultiVersionStore) store));
		}

		return children;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void updateWhere(final int storeId, final ICompiledQuery query,
			final IUpdateWhereProcedure updateWhereProcedure,
			int[] dependantStoresIds) {
		// Transactions of the dependent stores are flushed before the update is submitted, and the
		// target store's transaction is flushed once it has been.
		this.flushStoresTransactions(dependantStoresIds);
		final List<AliasedField> fields = query.getOriginatingQuery().getSelectedFields();
		// The procedure must be initialised with the selection and store formats before it is
		// handed to the store transaction.
		initiateUpdateWhereProcedure(storeId, fields, updateWhereProcedure);
		final IStoreTransaction storeTransaction = this.getStore(storeId).getOrCreateTransaction();
		// A one-off update is submitted with priority 0 and an empty name, unlike the named,
		// prioritised triggers below.
		storeTransaction.submitUpdateWhere(new UpdateWhereInfo(
				query,
				updateWhereProcedure,
				getReadDictionnaries(storeId, fields),
				getWriteDictionaries(storeId),
				0, ""));
		this.flushStoresTransactions(new int[] { storeId });
	}

	@Override
	public void registerCommitTimeUpdateWhereTrigger(String triggerName, int priority,
			final ISelection selection,
			final ICondition condition,
			final IUpdateWhereProcedure updateWhereProcedure) throws DatastoreTransactionException {
		final String baseStoreName = selection.getBaseStore();
		// The store name from the selection is resolved to its id, which keys the dictionaries and
		// the store the trigger is attached to.
		final int baseStoreId = this.getMetadata().getStoreMetadata(baseStoreName).getId();
		final List<AliasedField> selectedFields = selection.getFields();
		// The condition and selected fields are compiled into one query over the base store, which
		// the trigger then carries.
		final ICompiledQuery query = DatastoreQueryHelper.getQuery(
				this,
				baseStoreName,
				condition,
				selectedFields);
		initiateUpdateWhereProcedure(baseStoreId, selectedFields, updateWhereProcedure);
		final UpdateWhereInfo triggerInfo = new UpdateWhereInfo(
				query,
				updateWhereProcedure,
				getReadDictionnaries(baseStoreId, selectedFields),
				getWriteDictionaries(baseStoreId),
				priority,
				triggerName);
		// The trigger is added and the plans are rebuilt under the listener lock, so the impact
		// plan includes this commit-time trigger.
		synchronized (this.listenerLock) {
			this.base.getStore(baseStoreId).registerCommitTimeUpdateWhereTrigger(triggerInfo);
			this.computePlans();
		}
	}

	@Override
	public void registerInsertionTimeUpdateWhereTrigger(
			String triggerName,
			int priority,
			final ISelection selection,
			final ICondition baseStoreCondition,
			final IUpdateWhereProcedure updateWhereProcedure) throws DatastoreTransactionException {
		final String baseStoreName = selection.getBaseStore();
		final IStoreMetadata baseStoreMetadata = this.getMetadata().getStoreMetadata(baseStoreName);
		final int baseStoreId = baseStoreMetadata.getId();
		final List<AliasedField> selectedFields = selection.getFields();
		// One writable dictionary per store field, in record-format order, so a field index from
		// the store format picks its dictionary.
		final IWritableDictionary<Object>[] writeDictionaries = getWriteDictionaries(baseStoreId);

		final IRecordFormat baseStoreFormat = baseStoreMetadata.getStoreFormat().getRecordFormat();
		
		// Every field used by the condition must be a field of the base store; for each one, its
		// index in the store format and the dictionary at that index are recorded. For example, a
		// condition on a field at index 2 maps that field to 2 and to writeDictionaries[2].
		final List<FieldPath> requiredFields = baseStoreCondition.getFieldPaths();
		int mapCapacity = requiredFields.size();
		final Map<FieldPath, Integer> fieldIndexes = new HashMap<>(mapCapacity);
		final Map<FieldPath, IDictionary<Object>> baseStoreDictionaries = new HashMap<>(mapCapacity);
		for (final FieldPath requiredField : requiredFields) {			
			final int index = baseStoreFormat.getFieldIndex(requiredField.getField());
			// A negative index means the field is not in the base store's format, for instance a
			// field reached through a reference, and registration fails.
			if (index < 0) {
				throw new IllegalArgumentException(
					
						String.format(
								"One of the condition is not on the store of the trigger. The field is %s and the store is %s.",
								requiredField,
								baseStoreName));
			}
			fieldIndexes.put(requiredField, index);
			baseStoreDictionaries.put(requiredField, writeDictionaries[index]);
		}
		// The condition is compiled once against the base store format and dictionaries, and the
		// single instance created from it is stored in the trigger info.
		final ICompiledCondition compiledCondition = ConditionCompiler.compile(
				baseStoreCondition,
				fieldIndexes,
				baseStoreFormat,
				baseStoreDictionaries);
		compiledCondition.prepareDictionaries(null);
		final ICompiledConditionInstance condition = compiledCondition.createInstance(-1, null);

		initiateUpdateWhereProcedure(baseStoreId, selectedFields, updateWhereProcedure);
		// The info holds the condition instance, a flattener factory for the selected fields, both
		// sets of dictionaries, priority, name and the paths of the selected fields.
		InsertionTimeUpdateWhereInfo triggerInfo = new InsertionTimeUpdateWhereInfo(
				condition,
				new RecordFlattenerFactory(baseStoreMetadata, selectedFields),
				updateWhereProcedure,
				getReadDictionnaries(baseStoreId, selectedFields),
				writeDictionaries,
				priority,
				triggerName,
				selectedFields.stream().map(AliasedField::getFieldPath).toList());
		// Registered under the listener lock together with a plan rebuild, in the same way as
		// commit-time triggers.
		synchronized (this.listenerLock) {
			this.base.getStore(baseStoreId).registerInsertionTimeUpdateWhereTrigger(triggerInfo);
			this.computePlans();
		}
	}

	/**
	 * Initializes the procedure with the format of the selection and the format of the store.
	 */
	private void initiateUpdateWhereProcedure(
			final int storeId,
			final List<AliasedField> selectedFields,
			final IUpdateWhereProcedure updateWhereProcedure) {
		// Gives the procedure two formats: the format built from the selected fields, and the
		// store's own record format.
		final IStoreMetadata baseStoreMetadata = this.getMetadata().getStoreMetadata(storeId);
		final IRecordFormat selectionFormat = SchemaHelper.getFormat(selectedFields, baseStoreMetadata);
		updateWhereProcedure.init(selectionFormat, baseStoreMetadata.getStoreFormat().getRecordFormat());
	}
	
	/**
	 * Builds the dictionaries to be used on a updateWhere trigger.
	 * @param selectedFieds The fields used in the selection from the updateWhereTrigger.
	 */
	private IDictionary<Object>[] getReadDictionnaries(
			final int baseStoreId,
			final List<AliasedField> selectedFieds) {
		// Returns one read dictionary per selected field, in selection order; each field path is
		// resolved as reached from the base store, so it may lead through references to another
		// store's field.
		final IDatastoreSchemaQueryMetadata queryMetadata = this.getQueryMetadata();
		final String storeName = this.getMetadata().getStoreMetadata(baseStoreId).getName();
		return selectedFieds
				.stream()
				.map(field -> new ReachableField(storeName, field.getFieldPath()))
				.map(field -> SchemaHelper.getDictionary(queryMetadata, field))
				.toArray(size -> (IDictionary<Object>[]) ArrayUtil.genericArray(IDictionary.class, size));
	}

	/**
	 * The order follows the store's record format field names, which the index lookup in
	 * registerInsertionTimeUpdateWhereTrigger depends on.
	 */
	private IWritableDictionary<Object>[] getWriteDictionaries(final int storeId) {
		final IDictionaryManager dm = this.getDictionaryManager();
		final IStoreMetadata metadata = this.getMetadata().getStoreMetadata(storeId);
		return metadata
				.getStoreFormat()
				.getRecordFormat()
				.getFieldNames()
				.stream()
				.map(field -> dm.getFieldDictionary(metadata.getName(), field))
				.toArray(IWritableDictionary[]::new);
	}

	/**
	 * Also recomputes the plans when a commit-time trigger is removed.
	 *
	 * @param storeId store id
	 * @param triggerName trigger name
	 * @param insertionTimeTrigger whether the trigger is an insertion-time trigger
	 * @throws DatastoreTransactionException Error during unregistering
	 */
	@Override
	public synchronized void unregisterUpdateWhereTrigger(final int storeId,
			final String triggerName,
			final boolean insertionTimeTrigger) throws DatastoreTransactionException {
		// This method locks the schema instance itself; computePlans still takes listenerLock
		// inside.
		this.base.getStore(storeId).unregisterUpdateWhereTrigger(triggerName, insertionTimeTrigger);
		// Only commit-time triggers take part in the impact plans, so removing an insertion-time
		// trigger skips the rebuild.
		if (!insertionTimeTrigger) {
			this.computePlans();
		}
	}

	@Override
	public ISchemaDictionaryProvider getDictionaries() {
		return this.base.getDictionaryProvider();
	}

	@Override
	public void setUpTransactionContext(final int[] storeIdsToLock) {
		// A new transaction context wrapping this schema is created on each call and installed on
		// the given stores.
		final IDatastoreTransactionContext ctx = new DatastoreTransactionContext(this);
		this.base.setUpTransactionContext(ctx, storeIdsToLock);
	}

	@Override
	public void tearDownTransactionContext(final int[] storeIdsToToLock) {
		this.base.tearDownTransactionContext(storeIdsToToLock);
	}

	@Override
	public void initializeMeters() {
    // Four schema-level gauges tagged with the datastore name; computeIfAbsent leaves a gauge that
    // is already in the map alone, so repeated calls after each commit do not register it twice.
    // Each gauge reads through this schema, so it reports the current version history.
    GaugeInfo currentEpochGauge = new GaugeInfo("datastore.epoch.current", Map.of("datastore.name", getId().getId()));
    schemaGauges.computeIfAbsent(currentEpochGauge, k -> MetricsUtil.registerGauge(
				currentEpochGauge,
        this,
				datastoreSchema -> datastoreSchema.getVersionHistory().getCurrentEpoch()));
    GaugeInfo oldestEpochGauge = new GaugeInfo("datastore.epoch.oldest", Map.of("datastore.name", getId().getId()));
    schemaGauges.computeIfAbsent(oldestEpochGauge, gaugeInfo -> MetricsUtil.registerGauge(
				gaugeInfo,
        this,
				datastoreSchema -> datastoreSchema.getVersionHistory().getOldestEpoch()));
    GaugeInfo branchCountGauge = new GaugeInfo("datastore.branch.count", Map.of("datastore.name", getId().getId()));
    schemaGauges.computeIfAbsent(branchCountGauge, gaugeInfo -> MetricsUtil.registerGauge(
				gaugeInfo,
        this,
				datastoreSchema -> datastoreSchema.getVersionHistory().getBranches().size()));
    GaugeInfo epochLiveGauge = new GaugeInfo("datastore.epoch.live", Map.of("datastore.name", getId().getId()));
    schemaGauges.computeIfAbsent(epochLiveGauge, gaugeInfo -> MetricsUtil.registerGauge(
				gaugeInfo,
        this,
				datastoreSchema -> datastoreSchema.getVersionHistory().getNotReleasedEpochs().size()));

		// Then registers table and partition gauges for every non-null store of the current base.
		Arrays.stream(base.stores)
				.filter(Objects::nonNull)
				.forEach(this::initializeStoreMetrics);
	}

	private void initializeStoreMetrics(MultiVersionStore mvStore) {
		String storeName = mvStore.getMetadata().getName();

		GaugeInfo tableChunkSizeGauge = new GaugeInfo("table.chunk.size", Map.of("table.name", storeName));
		// Table gauges go into schemaGauges and look the store up by name each time they are read,
		// returning NaN if the current schema has no store with that name.
		schemaGauges.computeIfAbsent(tableChunkSizeGauge, gaugeInfo -> MetricsUtil.registerGauge(
				gaugeInfo,
				this,
				datastoreSchema -> {
					MultiVersionStore store = datastoreSchema.getStore(storeName);
					if (null != store) {
						return store.getMetadata().getChunkSize();
					}
					return Double.NaN;
				}));

		GaugeInfo tableCurrentEpochGauge = new GaugeInfo("table.epoch.current", Map.of("table.name", storeName));
		schemaGauges.computeIfAbsent(tableCurrentEpochGauge, gaugeInfo -> MetricsUtil.registerGauge(
				gaugeInfo,
				this,
				datastoreSchema -> {
					MultiVersionStore store = datastoreSchema.getStore(storeName);
					if (null != store) {
						// Reports the epoch of the store's most recent version at the moment the
						// gauge is read.
						return store.getMostRecentVersion().getEpochId();
					}
					return Double.NaN;
				}));

		GaugeInfo tableSizeGauge = new GaugeInfo("table.size", Map.of("table.name", storeName));
		schemaGauges.computeIfAbsent(tableSizeGauge, gaugeInfo -> MetricsUtil.registerGauge(
				gaugeInfo,
				this,
				datastoreSchema -> {
					MultiVersionStore store = datastoreSchema.getStore(storeName);
					if (null != store) {
						return store.getMostRecentVersion().getMaxSize();
					}
					return Double.NaN;
				}));

		// Partition gauges are registered for each non-null partition of the store's base.
		Arrays.stream(mvStore.getBase().partitions)
				.filter(Objects::nonNull)
				.forEach(this::initializePartitionMetrics);
	}

	private void initializePartitionMetrics(IMultiVersionStorePartition mvPartition) {
		String storeName = mvPartition.getMetadata().getName();
		int partitionId = mvPartition.getPartitionId();

		// Each partition gauge resolves the store by name and then the partition by id in the
		// store's most recent version, returning NaN if either is missing. This one is tagged only
		// with table name and partition id.
		GaugeInfo gaugeInfo1 = new GaugeInfo("table.partition.current_epoch",
				Map.of("table.name", storeName, "partition.id", Integer.toString(partitionId)));
		partitionGauges.computeIfAbsent(gaugeInfo1, k -> MetricsUtil.registerGauge(
				gaugeInfo1,
				this,
				datastoreSchema -> {
					MultiVersionStore store = datastoreSchema.getStore(storeName);
					if (null == store) {
						return Double.NaN;
					}
					IInternalStorePartitionVersion partition = store.getMostRecentVersion().getPartition(partitionId);
					if (partition != null) {
						return partition.getEpochId();
					}
					return Double.NaN;
				}));

		// The size and memory gauges carry the full partitioning tags, including the decoded
		// partition values.
		GaugeInfo gaugeInfo2 = new GaugeInfo("table.partition.size", computePartionningTags(mvPartition));
		partitionGauges.computeIfAbsent(gaugeInfo2, k -> MetricsUtil.registerGauge(
				gaugeInfo2,
				this,
				datastoreSchema -> {
					MultiVersionStore store = datastoreSchema.getStore(storeName);
					if (null == store) {
						return Double.NaN;
					}
					IInternalStorePartitionVersion partition = store.getMostRecentVersion().getPartition(partitionId);
					if (partition != null) {
						return partition.getRecords().size();
					}
					return Double.NaN;
				}));

		GaugeInfo gaugeInfo3 = new GaugeInfo("table.memory.footprint", computePartionningTags(mvPartition));
		partitionGauges.computeIfAbsent(gaugeInfo3, k -> MetricsUtil.registerGauge(
				gaugeInfo3,
				this,
				datastoreSchema -> {
					MultiVersionStore store = datastoreSchema.getStore(storeName);
					if (null == store) {
						return Double.NaN;
					}
					IInternalStorePartitionVersion partition = store.getMostRecentVersion().getPartition(partitionId);
					if (partition != null) {
						// Footprint is the partition's retained on-heap plus off-heap memory; for
						// example, 300 on heap and 200 off heap gives 500.
						return partition.getMemoryStatistic().getRetainedOnHeap()
								+ partition.getMemoryStatistic().getRetainedOffHeap();
					}
					return Double.NaN;
				}));
	}

	/**
	 * Computes the tags for a given partition
	 *
	 * @param mvPartition used to access partition and table metadata
	 * @return a tagset containing:
	 * <ul>
	 * 	<li>The table name</li>
	 * 	<li>The partition id</li>
	 * 	<li>For each partition fields, the string associated to the value contained by the partition</li>
	 * </ul>
	 */
	private Map<String, String> computePartionningTags(IMultiVersionStorePartition mvPartition) {
		// Copied into a HashMap because Map.of is immutable and tags for partition values are
		// added below.
		Map<String, String> tags = new HashMap<>(
				Map.of(
						"table.name", mvPartition.getMetadata().getName(),
						"partition.id", Integer.toString(mvPartition.getPartitionId())
				));

		IPartitioning partitioning = mvPartition.getMetadata().getPartitioning();
		// Each entry pairs a field index with a dictionary-encoded value; only fields partitioned
		// by value add a tag, named after the field and set to the value decoded by that field's
		// dictionary. For example, a currency field partitioned by value whose code decodes to EUR
		// adds the tag currency=EUR.
		partitioning.getPartitionedByValueMap(mvPartition.getPartitionId())
				.forEachEntry((k, v) -> {
					if (partitioning.isPartitionedByValue(k)) {
						String key = mvPartition.getMetadata().getFieldNames().get(k);
						String value = String.valueOf(mvPartition.getBase().getStoreInternals().getDictionaryProvider().getDictionary(k).read(v));
						tags.put(key, value);
					}
					return true;
				});
		return tags;
	}


	@Override
	public void close() {
		// Each gauge is closed on its own; a failure is logged at FINE and the remaining gauges
		// are still closed.
		schemaGauges.values().forEach(gauge -> {
			try {
				gauge.close();
				logger.finest("Closed schema gauge");
			} catch (Exception e) {
				logger.log(Level.FINE, "Error while closing schema gauge", e);
			}
		});
		// Clearing the maps means a later initializeMeters registers every gauge again instead of
		// finding stale closed ones.
		schemaGauges.clear();
		partitionGauges.values().forEach(gauge -> {
			try {
				gauge.close();
				logger.finest("Closed partition gauge");
			} catch (Exception e) {
				logger.log(Level.FINE, "Error while closing partition gauge", e);
			}
		});
		partitionGauges.clear();
	}
}
