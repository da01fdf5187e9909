package com.ixdaro.database.datastore.internal.transaction.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IQueryRunner;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.observability.impl.DatastoreTransactionCommitted;
import com.ixdaro.database.datastore.api.observability.impl.DatastoreTransactionStarted;
import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.IEditInstructions;
import com.ixdaro.database.datastore.api.transaction.ITransactionExceptionHandler;
import com.ixdaro.database.datastore.api.transaction.ITransactionListener;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.api.transaction.stats.IDatastoreSchemaTransactionInformation;
import com.ixdaro.database.datastore.api.transaction.stats.TransactionStatisticsOption;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.IDatastoreVersion;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.internal.IStoreFormat;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.NoTransactionException;
import com.ixdaro.database.datastore.internal.query.impl.DatastoreQueryHelper;
import com.ixdaro.database.datastore.internal.transaction.IInternalTransactionManager;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IInsertionTimeUpdateWhereInfo;
import com.ixdaro.database.datastore.private_.IInternalDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.impl.DatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.impl.DatastoreVersion;
import com.ixdaro.database.datastore.private_.impl.MultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.private_.impl.SchemaHelper;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.query.InvalidQueryException;
import com.ixdaro.database.datastore.private_.query.impl.DatastoreTransactionQueryRunner;
import com.ixdaro.database.datastore.private_.query.impl.DatastoreTransactionQueryRunnerLegacy;
import com.ixdaro.database.datastore.private_.query.impl.InvalidQueryExceptionBuilder;
import com.ixdaro.database.datastore.private_.query.impl.QueryValidator;
import com.ixdaro.database.datastore.private_.transaction.IDatastoreSchemaTransactionManager;
import com.ixdaro.database.datastore.private_.transaction.IStoreLocking;
import com.ixdaro.database.datastore.private_.transaction.impl.DatastoreSchemaTransactionInformation;
import com.ixdaro.database.datastore.private_.transaction.impl.StoreLocking;
import com.ixdaro.database.datastore.private_.transaction.impl.TransactionManagerMetricsUtil;
import com.ixdaro.database.datastore.private_.transaction.impl.TransactionManagerUtil;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.condition.ConditionNormalizer;
import com.ixdaro.database.internal.condition.IConstantCondition;
import com.ixdaro.tech.chunks.internal.pool.impl.VallarelPools;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.impl.BoundedAction;
import com.ixdaro.tech.concurrency.internal.impl.RecursiveBoundedAction;
import com.ixdaro.tech.concurrency.internal.timing.ITimer;
import com.ixdaro.tech.concurrency.internal.timing.impl.StopWatch;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.core.internal.monitoring.JmxOperation;
import com.ixdaro.tech.core.internal.monitoring.impl.QuantityMonitor;
import com.ixdaro.tech.core.internal.trove.IIntIntMultiMap;
import com.ixdaro.tech.core.internal.trove.impl.IntIntArrayListMultiMap;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import com.ixdaro.tech.core.internal.trove.impl.QIntSet;
import com.ixdaro.tech.core.internal.util.CollectionUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.api.IBranchInfo;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersionHistory;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.internal.impl.BranchInfo;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.block.AppendOnlyByteRecordBlock;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.Getter;

/**
 * A transaction manager is used to add or remove records in a transaction.
 * It relies on a schema transaction manager to create the transaction ids on the schema level.
 *
 * <p>
 * Records can be added/removed within a transaction.
 * <br> e.g.
 * <pre>    {@code
 * long transaction = transactionManager.startTransaction("Book", "Shop");
 * transactionManager.addRecords(bookId, bookRecordBlock);
 * transactionManager.addRecords(shopId, shopRecords); // shopRecords is a ByteRecordBlock
 * // My operations
 * transactionManager.commitTransaction();
 * }</pre>
 *
 */
public class TransactionManager implements IInternalTransactionManager {

	/** Transaction logs */
	private static final Logger LOGGER = Logger.getLogger(TransactionManager.class.getName());
	/** Number of tuples for the batch split during the transformation from tuples to records. */
	public static final int TUPLES_TRANSFORMATION_SPLIT_SIZE = 1024;

	/** String reference to the timer of the "commit" operation */
	public static final String TIMER_COMMIT = "commit";
	/** String reference to the timer of the "prepare commit" operation */
	public static final String TIMER_PREPARE_COMMIT = "prepare-commit";
	/** String reference to the timer of the "sync logHandler" operation */
	public static final String TIMER_SYNCLOGHANDLER = "sync-loghandler";
	/** String reference to the timer of the "add" operation */
	public static final String TIMER_ADD = "add";
	/** String reference to the timer of the "add logHandler" operation */
	public static final String TIMER_ADD_LOGHANDLER = "add-loghandler";
	/** String reference to the timer of the "remove" operation */
	public static final String TIMER_REMOVE = "remove";

	static {
		// Legends describe each named timer; several of them are started by the schema transaction
		// manager, not here.
		StopWatch.get().setLegend(
			"transaction",
			"The overall transaction time, from locks acquisition in #startTransaction() to the end of #commit()."
				+ " This includes propagating the data to the datastore listeners, including ActivePivot,"
				+ " and waiting for their #transactionCommitted() method to be done."
		);
		StopWatch.get()
			.setLegend("schema-add", "The time spent on adding records to the stores.");
		StopWatch.get()
			.setLegend(
				"schema-commit",
				"The time spent on committing the transaction in the datastore."
			);
		StopWatch.get().setLegend(
			"schema-prepare-commit",
			"The time spent to prepare for the previous commit operations."
				+ " This includes waiting for all the records to have been flushed and written to each partitions,"
				+ " as well as the store compactions."
		);
		StopWatch.get().setLegend(
			"schema-transaction",
			"The overall transaction time in the datastore from locks acquisition in #startTransaction()."
				+ " This includes propagating the records to the continuous selection but not #transactionCommitted()."
		);
		StopWatch.get()
			.setLegend(
				"add",
				"The time spent on adding records. This includes adding records to the stores"
					+ " and to the transaction log (if any)."
			);
		StopWatch.get().setLegend(
			"add-loghandler",
			"The time spent writing the records to the transaction log (if any)."
		);
		StopWatch.get().setLegend(
			TIMER_COMMIT,
			"The time spent on committing the transaction in the datastore schema"
				+ " and waiting for the transaction log to be flushed to disk (if any)."
		);
		StopWatch.get().setLegend(
			"prepare-commit",
			"The time spent on preparing transaction commit for the transaction in the datastore schema."
		);
		StopWatch.get().setLegend(
			"sync-loghandler",
			"The time spent waiting for the transaction log to be flushed to disk (if any)."
		);
		StopWatch.get().setLegend(TIMER_REMOVE, "The time spent on removing records.");
		StopWatch.get().setLegend(
			"incr-submitupdatewheretriggers",
			"The time spent on performing update where procedures in an incremental transaction."
		);
		StopWatch.get().setLegend(
			"init-submitupdatewheretriggers",
			"The time spent on publishing changes made by update where procedures in an initial transaction."
		);
		StopWatch.get().setLegend(
			"incr-updatewheretriggers",
			"The time spent on flushing work units to the store."
		);
		StopWatch.get().setLegend(
			"init-publish",
			"The time spent on publishing records made by initial transaction to continuous selection."
		);
		StopWatch.get().setLegend(
			"drop-empty-partitions",
			"The time spent on dropping an empty partition."
		);
		StopWatch.get().setLegend(
			"incr-publish",
			"The time spent on calculating impact of a transaction and publishing the changes to view."
		);
		StopWatch.get().setLegend(
			"incr-incomingrefupdate",
			"The time spent on updating the materialized references of stores"
				+ " that target an initial store and propagating the impacts."
		);
		StopWatch.get().setLegend(
			"full-bulk-refupdate",
			"The time spent on updating all the references for the initial bulk transaction."
		);
		StopWatch.get().setLegend(
			"full-publish-to-view",
			"The time spent on sending all the flattened records to the "
				+ "continuous selections for the initial bulk transaction."
				+ " This includes sending the records to ActivePivot."
		);
		StopWatch.get()
			.setLegend(
				"incr-bulk-incomingrefupdate",
				"The time spent on updating the incoming references for the incremental bulk transactions."
			);
		StopWatch.get()
			.setLegend(
				"incr-bulk-refupdate",
				"The time spent on updating the outgoing references for the incremental bulk transactions."
			);
		StopWatch.get().setLegend(
			"publish-to-view",
			"The time spent on spending the added, removed and updated flattened "
				+ "records to the continuous selections for the incremental bulk transactions."
				+ " This includes sending the records to ActivePivot."
		);
		// Commit, add and remove times are reported under the overall transaction timer.
		StopWatch.get().setChild(TIMER_COMMIT, "transaction");
		StopWatch.get().setChild(TIMER_ADD, "transaction");
		StopWatch.get().setChild(TIMER_REMOVE, "transaction");

		// Log handler writes are nested under add, and log syncing under commit.
		StopWatch.get().setChild(TIMER_ADD_LOGHANDLER, TIMER_ADD);
		StopWatch.get().setChild(TIMER_SYNCLOGHANDLER, TIMER_COMMIT);
	}

	/** The JMX monitor of the committed transactions */
	protected QuantityMonitor transactionMonitor = new QuantityMonitor(TIMER_COMMIT);

	/** The JMX monitor of the additions done for each transaction */
	protected QuantityMonitor addedRecordsMonitor = new QuantityMonitor(TIMER_ADD);
	/** The JMX monitor of the removals done for each transaction */
	protected QuantityMonitor removedRecordsMonitor = new QuantityMonitor(TIMER_REMOVE);

	/** Each opened transaction (one per thread). */
	protected final ThreadLocal<DatastoreSchemaTransactionInformation> current = new ThreadLocal<>();
	@Getter
	private final IDatastoreSchemaTransactionManager schemaTransactionManager;
	/** Provider for all the locks of all the stores. */
	protected final IStoreLocking storeLocking;
	/** For each store id the boolean indicates if the store is open for transactions. */
	protected final AtomicBoolean[] writableStores;
	/** The schema of the datastore. */
	protected final MultiVersionDatastoreSchema schema;
	/** The epoch lock */
	protected final Lock epochLock;
	/** The time to add records and to be measured on JMX */
	protected final ITimer addTimer = StopWatch.get()
		.getTimer(TIMER_ADD);
	/** The time to remove records and to be measured on JMX */
	protected final ITimer removeTimer = StopWatch.get()
		.getTimer(TIMER_REMOVE);
	/** Indicates whether the transaction manager has been stopped. */
	protected volatile boolean stopped = false;
	/** Map of store names to their corresponding ids. */
	private final Map<String, Integer> storeNameToStoreId;

	/**
	 * Constructor.
	 *
	 * @param schemaTransactionManager The transaction manager on the level of the schema
	 * @throws NullPointerException if the given {@link IDatastoreSchemaTransactionManager} is
	 *                              <code>null</code>
	 */
	public TransactionManager(
		final IDatastoreSchemaTransactionManager schemaTransactionManager) throws
		NullPointerException {
		super();
		if (schemaTransactionManager == null) {
			throw new NullPointerException(
				"Cannot create transaction manager on null schema transaction manager.");
		}
		this.schemaTransactionManager = schemaTransactionManager;
		// It is not checked with instanceof because it is an internal implementation part.
		// The cast will succeed since the TransactionManager is within the implementation of DatastoreSchema
		this.schema = (MultiVersionDatastoreSchema) schemaTransactionManager.getDatastoreSchema();
		final IDatastoreSchemaMetadata metadata = this.schema.getMetadata();
		// Store ids index writableStores and the locks directly. Example: a maximum id of 4 gives
		// 5 slots; a schema with no stores gives 0.
		final int storesCount = metadata.getMaxStoreId().orElse(-1) + 1;
		this.writableStores = new AtomicBoolean[storesCount];
		for (int i = 0; i < storesCount; i++) {
			this.writableStores[i] = new AtomicBoolean(false);
		}
		this.storeLocking = new StoreLocking(storesCount);
		// Fair lock, so that waiting threads acquire it in arrival order
		this.epochLock = new ReentrantLock(true);
		// Fixed at construction; stores added later are not in this map.
		this.storeNameToStoreId =
			metadata
				.getStoreNames()
				.stream()
				.collect(Collectors.toUnmodifiableMap(Function.identity(), metadata::getStoreId));
	}

	@Override
	public ITransactionManager asTransactionManager() {
		return this;
	}

	@Override
	public IDatastoreSchemaDescription getSchemaDescription() {
		return this.schema.getMetadata().getDatastoreSchemaDescription();
	}

	@Override
	public void performMaintenanceOperation(final Runnable operation)
			throws IllegalArgumentException {

		DatastoreSchemaTransactionInformation tInfo = this.current.get();
		// Reentrant on the same thread: all stores are already locked, so the nested operation
		// just runs.
		if (tInfo instanceof MaintenanceOperationInformation) {
			// Already performing a maintenance operation
			operation.run();
			return;
		}
		// An open transaction already holds some store locks, so taking every lock here is
		// refused.
		if (tInfo != null) {
			// Currently in the middle of an actual transaction
			throw new IllegalStateException("This thread has already started a transaction."
					+ " It cannot perform a maintenance operation until this transaction is committed or rolled back.");
		}

		// Locking every store keeps transactions on other threads from running while the operation
		// does.
		final int[] storesToLock = getAllStoreIds();
		final List<Lock> storeLocks = getStoreLocks(storesToLock);
		lockStores(storeLocks);
		this.current.set(new MaintenanceOperationInformation());
		try {
			operation.run();
		} finally {
			// The thread is detached before unlocking, so it is free again by the time other
			// threads can lock.
			this.current.remove();
			unlockStores(storeLocks);
		}
	}

	@Override
	public boolean resetBranch(final String branch, final String target, final boolean safe)
		throws DatastoreTransactionException, IllegalArgumentException, UnknownBranchException {
		// Arguments are checked before any lock is taken, so a bad call never blocks other
		// transactions.
		if (null == branch) {
			throw new IllegalArgumentException("branch is null");
		} else if (branch.isEmpty()) {
			throw new IllegalArgumentException("The empty string is not a valid branch name");
		} else if (null == target) {
			throw new IllegalArgumentException("target is null");
		} else if (branch.equals(target)) {
			throw new IllegalArgumentException("The 2 parameters are equal: " + branch);
		}

		// Check if target is ancestor of branch
		final IVersionHistory<? extends IInternalDatastoreSchemaVersion> history =
			this.schema.getVersionHistory();

		final Properties props = new Properties();
		props.setProperty("BRANCH", branch);

		// Takes every store lock with a BRANCH property, so the transaction runs on the branch
		// being reset. Every exit path below must either roll it back or commit it through
		// revertToVersion.
		startTransactionForShadowRevert(props);
		final IInternalDatastoreSchemaVersion targetVersion;
		try {
			// Safe mode only resets when one branch descends from the other and the ancestor has
			// not moved since the fork; otherwise it rolls back and returns false.
			if (safe) {
				final Map<String, IBranchInfo> map = BranchInfo.asMap(history.getBranches());
				IBranchInfo descendant = map.get(branch);
				IBranchInfo ancestor = map.get(target);

				if (null == descendant) {
					throw new UnknownBranchException(branch);
				} else if (null == ancestor) {
					throw new UnknownBranchException(target);
				}

				// The branch that started first is the ancestor
				if (descendant.getStart() < ancestor.getStart()) {
					// Swap so that descendant is always the branch that started later.
					IBranchInfo tmp = descendant;
					descendant = ancestor;
					ancestor = tmp;
				}

				// Walk up the descendant's parent chain until its parent is the ancestor. If a
				// branch on the way is not in the history, the two are treated as unrelated and
				// the reset is refused.
				if (descendant.getParentBranch() != null && !descendant.getParentBranch().equals(ancestor.getName())) {
					do {
						descendant = map.get(descendant.getParentBranch());
						if (null == descendant) {
							rollbackTransaction();
							return false;
						}
					} while (!descendant.getParentBranch().equals(ancestor.getName()));
				}

				// The ancestor's head must not be past the descendant's fork point. Example: fork
				// at epoch 10 and ancestor head at 14 means the ancestor has later commits, so the
				// reset is refused.
				if (descendant.getForkPoint() < ancestor.getHead()) {
					rollbackTransaction();
					return false;
				}
			}
			targetVersion = history.getHead(target);
		} catch (RuntimeException e) {
			rollbackTransaction();
			throw e;
		}

		// Reuses the transaction opened above (start=false) and commits it.
		revertToVersion(targetVersion, false, true);
		return true;
	}

	/** Start a transaction in the shadow branch for a revert. */
	protected long startTransactionForShadowRevert(final Properties properties)
			throws DatastoreTransactionException {
		// Lock and commit all the stores.
		return this.startTransaction(properties, getAllStoreIds(), false, true);
	}

	/**
	 * Null or empty names open the transaction on every store.
	 */
	@Override
	public long startTransaction(final Properties properties, final String... storeNames)
			throws DatastoreTransactionException {
		final int[] storeIds =
			(storeNames != null && storeNames.length != 0) ?
												getStoreIds(Arrays.asList(storeNames)) :
												getAllStoreIds();
		return this.startTransaction(properties, storeIds, false, false);
	}

	@Override
	public long startTransaction() throws DatastoreTransactionException {
		return this.startTransaction(false);
	}

	@Override
	public long startTransaction(final String... storeNames)
			throws DatastoreTransactionException, UnsupportedOperationException {
		return this.startTransaction(this.schema.getStoreIds(Arrays.asList(storeNames)));
	}

	/** Start a transaction on all the stores, possibly to revert to a previous version. */
	protected long startTransaction(final boolean forRevertToVersion)
			throws DatastoreTransactionException, UnsupportedOperationException {
		// Lock and commit all the stores.
		return this.startTransaction(null, getAllStoreIds(), false, forRevertToVersion);
	}

	@Override
	public long startTransaction(final int[] storeIds)
			throws DatastoreTransactionException, UnsupportedOperationException {
		return this.startTransaction(null, storeIds, false, false);
	}

	/**
	 * Starts a transaction on the given stores, in which modifications (additions/deletions) can
	 * then be performed on these stores at once.
	 *
	 * @param properties the properties of the transaction. They can define the branch of the
	 *                   transaction, its parent branch and the option for the collection of the
	 *                   transaction statistics. When no statistics option is given,
	 *                   {@link TransactionStatisticsOption#NONE} is used.
	 * @param storeIds the ids of the stores on which to open a transaction
	 * @param afterShadowRevert whether the transaction is started after a revert in the shadow branch
	 * @param forRevertToVersion whether the transaction is started to revert to a version
	 * @return the transaction id
	 *
	 * @throws DatastoreTransactionException if it is impossible to start a new transaction
	 */
	protected long startTransaction(
			final Properties properties,
			final int[] storeIds,
			final boolean afterShadowRevert,
			final boolean forRevertToVersion)
			throws DatastoreTransactionException, UnsupportedOperationException {

		// Duplicates are removed first, so the checks, the writable flags and the transaction
		// information each see a store once.
		final int[] storeIdsWithoutDuplicate = this.removeDuplicates(storeIds);
		final String branch = TransactionManagerUtil.getBranch(properties);
		final String parentBranch = TransactionManagerUtil.getParentBranch(properties);
		// Check that the transaction can be started
		this.checkCanStartTransaction(
			storeIdsWithoutDuplicate,
			forRevertToVersion,
			parentBranch,
			branch
		);

		boolean needToRevert;
		int[] storeIdsToLock;
		int[] storeIdsToCommit;
		IInternalDatastoreSchemaVersion parentVersion;
		// Lock loop: compute the parent and the lock set, lock in id order, then check the epoch
		// did not move; on a change, unlock and start over. Each retry recomputes everything from
		// fresh reads.
		if (!afterShadowRevert) {
			// Here we repeat: 1) lock all write stores in some order 2) check if status has changed
			// 3) if not, exit loop, else 4) release locks and repeat.
			while (true) {
				// New transaction has parent version given by branch parameter
				// If branch is new, use parent given by parentBranch parameter
				// If parent is null, use master version.

				final IInternalDatastoreSchemaVersion latestVersion = this.schema.getMostRecentVersion();
				final long latestEpochId = latestVersion.getEpochId();

				parentVersion = this.getParentVersion(branch, parentBranch);

				// The two reads above are not synchronized, so getParentVersion can see a newer
				// version than getMostRecentVersion did. No lock is held yet, so retrying is
				// enough.
				if (parentVersion.getEpochId() > latestEpochId) {
					// in this case, the database has progressed between the call to getMostRecentVersion
					// and getParentVersion
					// No lock has been acquired yet, so we can retry
					continue;
				}

				// True when the parent version is not the most recent schema version. The stores
				// then hold another version's data, which must be reverted first. Example: latest
				// epoch 12 on branch "b" and parent head epoch 9 on master means a revert is
				// needed.
				needToRevert = parentVersion.getEpochId() != latestEpochId;
				final boolean newBranch = !branch.equals(parentVersion.getEpoch().getBranch());

				// Fast path, used only when writing on top of the latest non-shadow version of the
				// same branch. It locks the written stores plus the stores linked to them. A
				// revert, a shadow head or a new branch locks and commits every store.
				if (!needToRevert && !parentVersion.getEpoch().isShadow() && !newBranch) {
					storeIdsToLock = getStoresToLock(this.schema, storeIdsWithoutDuplicate);
					storeIdsToCommit = getStoresToCommit(this.schema, storeIdsWithoutDuplicate);
				} else {
					// Lock and commit all the stores
					storeIdsToLock = this.schema.getStoreIds(this.schema.getStoreGraph().keySet());
					storeIdsToCommit = storeIdsToLock;
				}
				if (LOGGER.isLoggable(Level.FINER)) {
					LOGGER.log(
						Level.FINER,
						"Starting a transaction in branch " + branch
							+ ". Trying to acquire locks on stores: " + this.schema.getStoreNames(
							storeIdsToLock
						)
					);
				}
				final List<Lock> locks = getStoreLocks(storeIdsToLock);
				lockStores(locks);
				// Re-read after locking. A commit may have landed between reading latestEpochId
				// and acquiring the locks, in which case parentVersion and the lock set computed
				// above can be stale.
				final long epochAfterLock = this.schema.getMostRecentVersion().getEpochId();
				if (latestEpochId != epochAfterLock) {
					// A commit happened before the locks were acquired: release them and retry
					unlockStores(locks);
					continue;
				} else {
					// The epoch has not changed since we last fetched it: we hold a lock on the version,
					// it won't change until we commit or rollback
					break;
				}
			}
		} else {
			// Revert has a special lock policy: it needs to write and commit on all write stores
			needToRevert = false;
			storeIdsToLock = this.schema.getStoreIds(this.schema.getStoreGraph().keySet());
			storeIdsToCommit = storeIdsToLock;
			parentVersion = null; // Will not be used
		}

		// Set up on the locked set; commit and rollback tear it down with the same set.
		this.schema.setUpTransactionContext(storeIdsToLock);

		// After a shadow revert needToRevert is always false, so that call always ends here.
		if (!needToRevert) {
			return this.startTransactionNoRevert(
				branch,
				false,
				storeIdsWithoutDuplicate,
				storeIdsToCommit,
				storeIdsToLock,
				properties
			);
		} else if (afterShadowRevert) {
			throw new IllegalStateException(String.valueOf(branch));
		} else {
			// The parent version is not the current schema head. First open a shadow transaction
			// on the parent version's branch over every store, with all stores writable, committed
			// and locked, so the data can be reverted before the requested transaction starts.
			this.startTransactionNoRevert(
				parentVersion.getEpoch().getBranch(),
				true,
				storeIdsToLock,
				storeIdsToLock,
				storeIdsToLock,
				properties
			);

			// Reverts the stores to the parent version and commits the shadow transaction opened
			// just above. start=false reuses that transaction instead of opening a new one.
			this.revertToVersion(parentVersion, false, true);
			// Second pass after the revert. The shadow commit cleared this thread's transaction
			// but kept every store lock, because shadow commits do not unlock. Passing
			// afterShadowRevert=true skips the lock loop and reuses those locks. The commit or
			// rollback of this follow-up transaction is what finally releases them.
			return this.startTransaction(
				properties,
				storeIdsWithoutDuplicate,
				true,
				forRevertToVersion
			);
		}
	}

	/**
	 * Computes the list of stores that must be locked by a transaction that accesses a set of given
	 * stores. The objective of the list is that any other transaction who shares a dependency with the
	 * current transaction will be locked out.
	 *
	 * @param schema        the schema
	 * @param storesToWrite the list of store to write to
	 * @return list of store ids to lock
	 */
	public static int[] getStoresToLock(final IMultiVersionDatastoreSchema schema, final int[] storesToWrite) {

		// Union of the written stores, the stores that reach them, and the stores they reach. Two
		// transactions that share any linked store therefore contend for at least one common lock.
		final Set<String> storeNames = schema.getStoreNames(storesToWrite);
		final IDirectedMultiGraph<String, IMultiVersionStore, ?> graph = schema.getStoreGraph();
		final Set<String> nameOfStoresToLock =
			graph.getReachers(storeNames);
		final Set<String> reachableStoresToLock =
			graph.getReached(storeNames);

		final Set<String> fullList = new HashSet<>(storeNames);
		fullList.addAll(nameOfStoresToLock);
		fullList.addAll(reachableStoresToLock);

		return schema.getStoreIds(fullList);
	}

	/**
	 * Computes the list of stores that must be committed by a transaction.
	 *
	 * @param schema        the schema
	 * @param storeIds  the list of store to write to
	 * @return list of store ids to commit
	 */
	public static int[] getStoresToCommit(final IMultiVersionDatastoreSchema schema, final int[] storeIds) {
		// Unlike getStoresToLock, the stores reached from the written stores are not included
		// here.
		final Set<String> storeNames =
			schema.getStoreNames(storeIds);
		final IDirectedMultiGraph<String, IMultiVersionStore, ?> graph = schema.getStoreGraph();
		final Set<String> nameOfStoresToLock =
			graph.getReachers(storeNames);
		return schema.getStoreIds(nameOfStoresToLock);
	}

	/**
	 * Start a transaction using the stores deduced from the writer that is to be invoked.
	 * @param branch the branch to commit in
	 * @param shadow if we are in coincident shadow branch
	 * @param writableStoreIds the stores where the writer can execute write operations
	 * @param storeIdsToCommit the stores which are intended to actually be committed,
	 *                         those are the only stores that will be used as trigger for view computation.
	 * @param storeIdsToLock the stores which have to be locked.
	 * @param properties the transaction properties
	 * @return the id of the transaction
	 */
	protected long startTransactionNoRevert(
			final String branch,
			final boolean shadow,
			final int[] writableStoreIds,
			final int[] storeIdsToCommit,
			final int[] storeIdsToLock,
			final Properties properties)
		throws DatastoreTransactionException {
		// The id is created before the stores are marked writable and the transaction is attached
		// to the thread.
		final long transactionId = this.getSchemaTransactionManager().createTransactionId();

		markStoresWritable(writableStoreIds, true);

		final DatastoreSchemaTransactionInformation transaction = new DatastoreSchemaTransactionInformation(
			this.schema.getMetadata(),
			transactionId,
			branch,
			shadow,
			writableStoreIds,
			storeIdsToCommit,
			storeIdsToLock,
			this.getTransactionStatisticsOption(transactionId, properties)
		);

		// Start stopwatch for global transaction time
		StopWatch.get().start("transaction");
		// The "transaction" stopwatch started just above is stopped in the finally blocks of
		// commitTransaction and rollbackTransaction.
		this.getSchemaTransactionManager().startTransaction(
			transactionId,
			transaction.getWritableStoreIds(),
			transaction.getCommittedStoreIds(),
			transaction.getLockedStoreIds()
		);
		// Store the transaction local to the current thread.
		this.current.set(transaction);

		// Shadow transactions emit no start event and no branch log.
		if (!shadow) {

			final Set<String> storeNames = Arrays
					.stream(writableStoreIds)
					.mapToObj(storeId -> this.schema.getMetadata().getStoreMetadata(storeId).getName())
					.collect(Collectors.toSet());

			IHealthEventDispatcher.onEvent(new DatastoreTransactionStarted(transaction, storeNames));

			if(LOGGER.isLoggable(Level.FINER) && !branch.equals(IEpoch.MASTER_BRANCH_NAME)) {
				LOGGER.log(Level.FINER,
						"Starting a transaction in branch " + branch + ". Stores " + this.schema.getStoreNames(storeIdsToLock)
								+ " are locked.");
			}
		}
		return transactionId;
	}

	/** @return an array of ids without any duplicates. */
	protected int[] removeDuplicates(final int[] storeIds) {
		final TIntSet ids = new TIntHashSet(storeIds.length);
		ids.addAll(storeIds);
		if (ids.size() != storeIds.length) {
			// Duplicate store names are computed only when FINE logging is enabled.
			if (LOGGER.isLoggable(Level.FINE)) {
				final TIntIntMap duplicates = new QIntIntHashMap();
				for (final int storeId : storeIds) {
					// Counts occurrences: the first sighting puts 1 and each repeat adds 2, so a
					// count above 1 marks a duplicate. Example: [3,5,3] gives {3:3, 5:1}, and only
					// store 3 is logged.
					duplicates.adjustOrPutValue(storeId, 2, 1);
				}
				duplicates.retainEntries((ignored, count) -> count > 1);

				final Collection<String> names = IntStream.of(duplicates.keys())
					.mapToObj(storeId -> this.schema.getStore(storeId).getMetadata().getName())
					.collect(Collectors.toList());
				LOGGER.fine(
					"Some stores appear several times in the list of stores of the transaction. Names: "
						+ names
				);
			}
			// With duplicates, ids come back in the set's iteration order, not the caller's order.
			return ids.toArray();
		} else {
			return storeIds;
		}
	}

	/** Checks if the transaction can be started. */
	protected void checkCanStartTransaction(
			final int[] storeIds,
			final boolean forRevertToVersion,
			final String parentBranch,
			final String branch)
			throws DatastoreTransactionException {

		if (this.stopped) {
			throw new IllegalStateException("Tried to start a transaction on a stopped manager.");
		}
		// A thread holds at most one transaction or maintenance operation at a time.
		final DatastoreSchemaTransactionInformation transaction = this.current.get();
		if (transaction != null) {
			throw new DatastoreTransactionException("This thread has already started a "
					+ (transaction instanceof MaintenanceOperationInformation ?
										"maintenance operation" :
										"transaction") + " that must be completed before starting a new one.\n"
					+ transaction);
		}
		// startTransaction(Properties, String...) replaces an empty name list with all stores, so
		// this only fires for an empty id array.
		if (storeIds.length == 0) {
			throw new DatastoreTransactionException("No store");
		}

		this.verifyNoTransactionOnRelatedStoresInsertionTimeUwp(storeIds, forRevertToVersion);

		// A parent branch in the properties means a new branch is being created, so its name must
		// not already be in the version history.
		final boolean createNewBranch = parentBranch != null;
		if (createNewBranch && this.schema.getVersionHistory()
			.getBranches()
			.stream()
			.anyMatch(info -> info.getName().equals(branch))) {
			throw new DatastoreTransactionException("The \"{0}\" branch already exists", branch);
		}
	}

	/**
	 * Retrieves the {@link TransactionStatisticsOption} to use
	 * to control the activation of the collection of the transaction statistics.
	 * The {@link TransactionStatisticsOption} to use is read from the
	 * given {@link Properties}.
	 * If this property is not specified in the {@link Properties} then
	 * {@link TransactionStatisticsOption#NONE} is used as default value.
	 *
	 * @param transactionId The id of the transaction to start
	 * @param properties    The current {@link Properties}, may be null
	 * @return the {@link TransactionStatisticsOption} to use in the transaction
	 */
	protected TransactionStatisticsOption getTransactionStatisticsOption(
			final long transactionId,
			final Properties properties)
		throws IxdaRoRuntimeException {
		if (properties == null) {
			return TransactionStatisticsOption.NONE;
		}

		final Object property =
			properties.get("ixdaro.transaction.statistics.option");
		if (property == null) {
			return TransactionStatisticsOption.NONE;
		}

		try {
			// The property is converted with toString and must match a constant name exactly, such
			// as "NONE". Any other value aborts the start with the list of valid names.
			return TransactionStatisticsOption.valueOf(Objects.toString(property));
		} catch (final IllegalArgumentException e) {
			throw new IxdaRoRuntimeException(
				"The option for "
					+ "the collection of the statistics in the transaction " + transactionId
					+ " is invalid.\nThe given option was '" + property
					+ "' the valid options are "
					+ Arrays.toString(TransactionStatisticsOption.values()),
				e
			);
		}
	}

	/**
	 * Checks that no transaction writes both in a store with an insertion-time update where
	 * trigger and in a store read by this trigger.
	 */
	protected void verifyNoTransactionOnRelatedStoresInsertionTimeUwp(
			final int[] storeIds,
			final boolean forRevertToVersion)
			throws DatastoreTransactionException {
		if (forRevertToVersion) {
			// Not checked for reverts
			return;
		}

		final Map<Integer, List<IInsertionTimeUpdateWhereInfo>> contUwpInfoByStore = new HashMap<>();
		final IMultiVersionDatastoreSchema datastoreSchema =
			this.getSchemaTransactionManager().getDatastoreSchema();
		for (final int id : storeIds) {
			final List<IInsertionTimeUpdateWhereInfo> contUwps = datastoreSchema.getStore(
					id
				)
				.getRegisteredTriggeredInsertionTimeUpdateWhereInfos();

			// Only stores that carry insertion-time update where triggers need checking.
			if (!contUwps.isEmpty()) {
				contUwpInfoByStore.put(id, contUwps);
			}
		}

		// The stores this transaction will write.
		final TIntSet writableStores = new QIntSet(storeIds, -1);

		for (final Map.Entry<Integer, List<IInsertionTimeUpdateWhereInfo>> entry : contUwpInfoByStore
			.entrySet()) {
			final int storeId = entry.getKey();
			final String baseStore = datastoreSchema.getStore(storeId)
				.getMetadata()
				.getName();
			for (final IInsertionTimeUpdateWhereInfo info : entry.getValue()) {

				for (final FieldPath accessedField : info.getAccessedFields()) {
					final ReachableField field = new ReachableField(baseStore, accessedField);
					if (field.getJoinPath().isEmpty()) {
						// Same store
						continue;
					}

					final IStoreMetadata[] stores = SchemaHelper.getStoresInFieldPath(
						this.schema.getMetadata(),
						field
					);
					// Skip the first store of the path, which is the base store.
					for (int i = 1; i < stores.length; i++) {
						final IStoreMetadata targetStore = stores[i];
						final int targetId = targetStore.getId();
						// The trigger would read a store that is also being written in the same
						// transaction, so the start is refused.
						if (writableStores.contains(targetId)) {
							throw new DatastoreTransactionException(
								"Cannot start a transaction on a store with an insertion-time update where trigger and another store read by this update where. Concerned stores are "
									+ baseStore
									+ " and "
									+ targetStore.getName()
									+ " ; the insertion-time updatewhere trigger is "
									+ info.getName()
									+ "."
							);
						}

					}
				}
			}
		}
	}

	/**
	 * Computes the parent version of the new version in the specified branch.
	 *
	 * @param branch the branch to create the transaction in
	 * @param parent the branch to the parent of the new transaction
	 * @return the parent version of the new transaction
	 * @throws DatastoreTransactionException if neither the branch nor its parent exist.
	 */
	protected IInternalDatastoreSchemaVersion getParentVersion(final String branch, final String parent)
		throws DatastoreTransactionException {
		// Without a parent, a new branch starts from master.
		final String parentBranch = null == parent ? IEpoch.MASTER_BRANCH_NAME : parent;
		// Search the base version for the new transaction
		IInternalDatastoreSchemaVersion latest =
			this.schema.getMostRecentVersion();
		// Resolution order: latest version if it is on the branch, then the branch head, then the
		// latest version if it is on the parent, then the parent head.
		if (latest.getEpoch().getBranch().equals(branch)) {
			return latest;
		} else {
			try {
				return this.schema.getHead(branch);
			} catch (UnknownBranchException e) {
				if (latest.getEpoch().getBranch().equals(parentBranch)) {
					// the latest version is on the parent branch: ok
					return latest;
				}
				// latest version is on other branch: search parent branch
				try {
					// Try to search parent version
					return this.schema.getHead(parentBranch);
				} catch (UnknownBranchException e2) {
					// no branch for parent: error
					e2.addSuppressed(e);
					// Both lookup failures are kept, the first one as suppressed.
					throw new DatastoreTransactionException(
						e2,
						"Cannot start \"{0}\" branch because its parent does not exist: \"{1}\"",
						branch,
						parentBranch
					);
				}
			}
		}
	}

	/**
	 * Converts a list of stores ids to a list of store locks. This list can be used to acquire the
	 * locks.
	 *
	 * @param storeIds the ids of store to lock
	 */
	protected List<Lock> getStoreLocks(final int[] storeIds) {
		// Callers must pass ids in ascending order. Acquiring locks in one global order keeps two
		// transactions with overlapping store sets from deadlocking on each other. This is only
		// checked when assertions are enabled.
		assert storeIds.length <= 1
				|| Arrays.equals(storeIds,
									IntStream.of(storeIds).sorted().toArray()) : "Unsorted list of store ids "
				+ Arrays.toString(storeIds);

		final List<Lock> locks = new ArrayList<>(storeIds.length);
		for (final int storeId : storeIds) {
			locks.add(this.storeLocking.getStoreLock(storeId));
		}
		return locks;
	}

	/** Locks the stores. */
	protected void lockStores(final List<Lock> storeLocks) {
		ConcurrencyUtils.acquireLocks(storeLocks);
	}

	/** Unlocks the stores. */
	protected void unlockStores(final List<Lock> storeLocks) {
		ConcurrencyUtils.releaseLocks(storeLocks);
	}

	/** Mark state of stores during the transaction. */
	protected void markStoresWritable(final int[] storesToSwitch, final boolean value) {
		for (final int storeToSwitch : storesToSwitch) {
			this.writableStores[storeToSwitch].set(value);
		}
	}

	/** Mark state of stores during the transaction. */
	protected boolean[] markStoresWritable(final TIntList storesToSwitch, final boolean[] values) {
		// Returns the previous flags so the caller can restore them, and values must be as long as
		// storesToSwitch. Example: stores [2,5] with values [false,false] and current flags
		// [true,false] returns [true,false].
		final boolean[] previousState = new boolean[storesToSwitch.size()];
		for (int i = 0; i < values.length; i++) {
			final int storeToSwitch = storesToSwitch.get(i);
			previousState[i] = this.writableStores[storeToSwitch].getAndSet(values[i]);
		}
		return previousState;
	}

	/**
	 * Asks every datastore to prepare itself for the commit of the transaction.
	 *
	 * @param transaction the transactionInformation
	 * @throws DatastoreTransactionException         according to the implementation.
	 * @throws RuntimeException according to the implementation.
	 */
	protected void doPrepareCommit(final DatastoreSchemaTransactionInformation transaction)
			throws DatastoreTransactionException {
		try {
			// Start schema level
			StopWatch.get().start(TIMER_COMMIT);
			StopWatch.get().start(TIMER_PREPARE_COMMIT);
			this.getSchemaTransactionManager().prepareCommitTransaction(transaction.getId(), transaction);
			StopWatch.get().stop(TIMER_PREPARE_COMMIT);
		} catch (final Throwable t) {
			final DatastoreTransactionException exception =
				new DatastoreTransactionException(
					"An exception occurred during the preparation of the commit of the transaction: "
						+ transaction,
					t
				);
			LOGGER.log(
				Level.WARNING,
				"Commit failed because of an exception. Transaction is being rolled back."
			);
			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.log(Level.FINEST, "Exception causing the rollback", exception);
			}
			// rollback the transaction
			try {
				// A failed rollback is only logged, so the caller still receives the original
				// preparation error.
				this.rollbackTransaction();
			} catch (final RuntimeException | DatastoreTransactionException re) {
				LOGGER.log(
					Level.SEVERE,
					"Automatic transaction rollback has failed. The schema may be in an inconsistent state.",
					re
				);
			}
			StopWatch.get().stop(TIMER_PREPARE_COMMIT);
			StopWatch.get().stop(TIMER_COMMIT);
			throw exception;
		}
	}

	/**
	 * Asks every datastore to commit the transaction.
	 *
	 * @param transactionInfo the transactionInformation
	 * @param newEpoch        the new epoch of the transaction
	 * @return the new datastore version
	 * @throws DatastoreTransactionException according to the implementation.
	 */
	protected IDatastoreVersion doCommit(
			final DatastoreSchemaTransactionInformation transactionInfo,
			final IEpoch newEpoch)
		throws DatastoreTransactionException {
		try {
			this.getSchemaTransactionManager()
				.commitTransaction(transactionInfo.getId(), transactionInfo, newEpoch);
			// Read while the caller still holds the epoch lock, so this is the version produced by
			// this commit.
			final DatastoreSchemaVersion datastoreSchemaVersion = this.schema.getMostRecentVersion();
			return new DatastoreVersion(
				datastoreSchemaVersion,
				this.schema.getVersionHistory(),
				this.schema.getSchemaVersion()
			);
		} catch (final Throwable t) {
			final DatastoreTransactionException exception =
				new DatastoreTransactionException(
					"An exception occurred during the commit of the transaction " + transactionInfo,
					t
				);
			// Listeners of the locked stores are told the transaction was rolled back before the
			// wrapped exception is thrown.
			this.getSchemaTransactionManager()
				.fireTransactionRolledBack(
					transactionInfo.getLockedStoreIds(),
					transactionInfo.getId()
				);
			throw exception;
		} finally {
			// End schema level
			StopWatch.get().stop(TIMER_COMMIT);
		}
	}

	@SuppressWarnings("resource")
	@Override
	public IDatastoreSchemaTransactionInformation commitTransaction()
			throws DatastoreTransactionException {
		final DatastoreSchemaTransactionInformation transaction = this.current.get();
		if (transaction == null || (transaction instanceof MaintenanceOperationInformation)) {
			throw new NoTransactionException(
				"There is no transaction attached to the current thread: "
						+ Thread.currentThread()
			);
		}

		// mark all stores non writable
		markStoresWritable(transaction.getWritableStoreIds(), false);

		// Writable flags were cleared just above, so further addRecords or removeRecords calls on
		// these stores fail checkWritable while the commit runs.
		final long commitStart = System.nanoTime();
		final IDatastoreVersion newDatastoreVersion;
		// Commits are serialized under this lock, so epochs are created and versions published one
		// at a time. Epoch creation and doCommit must stay inside it; listener notification below
		// runs after it is released.
		this.epochLock.lock();
		try {
			// On failure doPrepareCommit has already rolled back, which detaches the transaction
			// and unlocks the stores, so this method only releases the epoch lock.
			this.doPrepareCommit(transaction);
			final IEpoch newEpoch = ObservabilityUtil.createDatabaseEpochWithObservability(
				this.schema.getEpochCreator(),
				transaction.getBranch(),
				transaction.isShadow(),
				this.schema.getQueryMetadata()
					.getMetadata()
					.getDatastoreSchemaDescription()
					.getDatabaseId()
			);
			newDatastoreVersion = this.doCommit(transaction, newEpoch);

			// The version is marked while the epoch lock is still held. It is unmarked only after
			// fireTransactionCommitted below, so it stays marked while listeners are notified.
			if (!newDatastoreVersion.getEpoch().isShadow()) {
				// Shadow versions are not marked
				newDatastoreVersion.mark();
			}
		} finally {
			this.epochLock.unlock();
		}

		// This runs once the new version has been published. The finally block releases the
		// transaction even if notification or metrics fail.
		try {
			final IEpoch newEpoch = newDatastoreVersion.getEpoch();
			// Update transaction with the new epoch
			transaction.setEpoch(newEpoch);
			final long commitDuration =
				TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - commitStart);
			if (!transaction.isShadow()) {
				IHealthEventDispatcher.onEvent(
					new DatastoreTransactionCommitted(
						transaction,
						commitDuration
					)
				);
			}
			this.transactionMonitor.recordQuantity(commitDuration);

			this.getSchemaTransactionManager()
				.fireTransactionCommitted(
					transaction.getLockedStoreIds(),
					transaction.getId(),
					newEpoch
				);
			if (!newDatastoreVersion.getEpoch().isShadow()) {
				newDatastoreVersion.unmark();
			}

			TransactionManagerMetricsUtil.recordTransactionSuccess(
				transaction,
				this.schema
			);

			// The same information object is returned, now carrying the new epoch.
			return transaction;
		} finally {
			// Cleanup order: end the schema-level transaction, tear down the context set up at
			// start, detach from the thread, and release the locks last. This way no other
			// transaction can start on these stores before the state is reset.
			this.getSchemaTransactionManager().endTransaction(transaction.getId());
			this.schema.tearDownTransactionContext(transaction.getLockedStoreIds());
			this.current.remove();
			// A shadow transaction keeps its locks. In this class shadow=true is only passed from
			// the revert path of startTransaction, and the transaction started right after it
			// (afterShadowRevert) takes over those locks and releases them on its own commit or
			// rollback.
			if (!transaction.isShadow()) {
				final List<Lock> locks = this.getStoreLocks(transaction.getLockedStoreIds());
				this.unlockStores(locks);
			}
			// End stopwatch for global transaction time
			StopWatch.get().stop("transaction");
		}
	}

	@Override
	public long rollbackTransaction() throws DatastoreTransactionException {
		final DatastoreSchemaTransactionInformation transaction = this.current.get();
		if (transaction == null) {
			throw new NoTransactionException(
				"There is no transaction attached to the current thread: "
						+ Thread.currentThread()
			);
		}

		try {
			final IDatastoreSchemaTransactionManager schema =
				this.getSchemaTransactionManager();

			// mark stores non writable
			markStoresWritable(transaction.getWritableStoreIds(), false);
			// Same order as commit: writable flags are cleared first, then the schema rollback,
			// context teardown, end of transaction and thread detach, with the locks released
			// last.
			schema.rollbackTransaction(transaction.getId());
			this.schema.tearDownTransactionContext(transaction.getLockedStoreIds());
			this.getSchemaTransactionManager().endTransaction(transaction.getId());
			this.current.remove();

			final List<Lock> locks = this.getStoreLocks(transaction.getLockedStoreIds());
			this.unlockStores(locks);
			return transaction.getId();
		} finally {
			// Wall-clock milliseconds since the transaction was created. It is computed in
			// finally, so it is recorded and logged even when the rollback itself fails.
			final long commitDuration = System.currentTimeMillis() - transaction.getCreationTime();
			TransactionManagerMetricsUtil.recordTransactionRollback(transaction);
			LOGGER.log(Level.INFO, "Transaction rolled back after {0} ms", commitDuration);
			// End stopwatch for global transaction time
			StopWatch.get().stop("transaction");
		}
	}

	/**
	 * Adds an ordered collection of tuples to the given datastore specified by a store id, so the
	 * order of the entity is preserved. The tuple list is transformed in multiple record blocks that
	 * are inserted one at a time.
	 *
	 * @param storeId the id of the store where the tuples should be added to
	 * @param tuples  the tuples to add
	 * @throws NoTransactionException a runtime exception if this transaction manager has not started
	 *                                any transaction
	 */
	@Override
	public void addAll(final int storeId, final Collection<Object[]> tuples)
			throws NoTransactionException {
		// Check consistency of number of records
		int numTuples;
		// Null or empty input is a no-op, and the store's writability is not checked in that case.
		if ((tuples == null) || (numTuples = tuples.size()) == 0) {
			return;
		} else if (numTuples <= TUPLES_TRANSFORMATION_SPLIT_SIZE) {
			// Case of one record block.
			final IStoreFormat storeFormat =
				this.schema.getStore(storeId).getMetadata().getStoreFormat();
			final IRecordFormat recFormat = storeFormat.getRecordFormat();
			final IWritableRecordBlock<? extends IRecordReader> block =
				new AppendOnlyByteRecordBlock(tuples.size(), recFormat);

			// Transform
			this.transformToFullRecords(storeId, recFormat, tuples, block, 0);

			// Add the block
			this.addRecords(storeId, block);
		} else {
			// A List is needed so ranges can be taken with subList.
			final List<Object[]> tuplesList = tuples instanceof List ?
												(List<Object[]>) tuples
												:
												new ArrayList<>(tuples);
			// Inside a fork-join pool the work runs in the current pool (null pool) rather than
			// waiting on the common pool from a worker thread.
			final Collection<IRecordBlock<? extends IRecordReader>> blocks =
				TransformTupleAction.transformTuples(
					this,
					tuplesList,
					false,
					storeId,
					ForkJoinTask.inForkJoinPool() ? null : VallarelPools.commonPool(),
					TUPLES_TRANSFORMATION_SPLIT_SIZE
				);

			// Blocks come back ordered by start index, so records are added in the tuples'
			// original order.
			for (final IRecordBlock<? extends IRecordReader> block : blocks) {
				this.addRecords(storeId, block);
			}
		}
	}

	/**
	 * Transforms a set of tuples to a {@link IWritableRecordBlock<? extends IRecordReader>}. A type
	 * cast will be needed to add the {@link IWritableRecordBlock} to the schema with the
	 * {@link #addRecords(int, IRecordBlock)} method.
	 *
	 * @param storeFormat  the {@link IStoreFormat}
	 * @param recordBlock  the {@link IWritableRecordBlock<? extends IRecordReader>}
	 * @param onlyKeyField indicates if this block should contain only the key field
	 * @param tuples       the set of tuple to add
	 * @param startIdx     the index from which to write
	 */
	protected void transformToRecords(
			final IStoreFormat storeFormat,
			final boolean onlyKeyField,
			final Collection<? extends Object[]> tuples,
			final IWritableRecordBlock<? extends IRecordReader> recordBlock,
			final int startIdx) {

		// Check consistency of number of records
		if ((tuples == null) || tuples.isEmpty()) {
			return;
		}
		final int storeId = this.schema.getMetadata().getStoreId(storeFormat.getStoreName());
		if (onlyKeyField) {
			this.transformToKeyRecords(
				storeId,
				storeFormat.getKeyFields(),
				tuples,
				recordBlock,
				startIdx
			);
		} else {
			this.transformToFullRecords(
				storeId,
				storeFormat.getRecordFormat(),
				tuples,
				recordBlock,
				startIdx);
		}
	}

	/**
	 * Transform a collection of tuple to a record block.
	 *
	 * @param storeId              the id of the store.
	 * @param recordFormat         the record format used to transform
	 * @param tuples               the tuples to transform
	 * @param recordBlock          the record block where to write
	 * @param startIdx             the index from which to write. Should be 0 unless the write occurs by
	 *                             batch.
	 * @throws IllegalStateException When the field count is
	 *                               not consistent between one of the tuple in input and the expected
	 *                               field count of the record format.
	 * @throws ClassCastException When the value
	 *                               of the tuple is incompatible with the type of its field.
	 */
	protected void transformToFullRecords(
			final int storeId,
			final IRecordFormat recordFormat,
			final Collection<? extends Object[]> tuples,
			final IWritableRecordBlock<? extends IRecordReader> recordBlock,
			final int startIdx) {
		final IDatastoreSchemaQueryMetadata queryMetadata = this.schema.getQueryMetadata();
		final int fieldCount = recordFormat.getFieldCount();

		// Transform the tuples to a record block
		int fieldIndex = -1;
		Object[] currentTuple = null;
		try {
			// The loop is field-major: each pass writes one field of every tuple, so tuple lengths
			// are checked again on every pass. writeStarted on the first field and writeComplete
			// on the last bracket each record. Example: 3 fields and 2 tuples write (r0,f0),
			// (r1,f0), (r0,f1), (r1,f1), (r0,f2), (r1,f2).
			for (fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
				// Null when the field has no dictionary; the raw value is then written.
				final IWritableDictionary<Object> dic =
					SchemaHelper.getWritableDictionary(
						queryMetadata,
						storeId,
						fieldIndex
					);
				final Object defaultValueForField = recordFormat.getDefault(fieldIndex);

				int recordIdx = startIdx;
				for (final Object[] tuple : tuples) {
					currentTuple = tuple;

					if (fieldCount != tuple.length) {
						throw new IllegalStateException(
							"Expected tuple length is "
								+ fieldCount
								+ " but received a tuple of length "
								+ tuple.length
								+ ": "
								+ Arrays.toString(tuple)
						);
					}

					if (fieldIndex == 0) {
						recordBlock.writeStarted(recordIdx);
					}
					if (recordFormat.useDefault(
						fieldIndex,
						tuple[fieldIndex]
					)) { // If we use default value
						recordBlock.write(recordIdx, fieldIndex, defaultValueForField);
					} else if (dic == null) {
						recordBlock.write(recordIdx, fieldIndex, tuple[fieldIndex]);
					} else {
						// A field with a dictionary stores the int position returned by dic.map
						// instead of the value.
						recordBlock.writeInt(recordIdx, fieldIndex, dic.map(tuple[fieldIndex]));
					}
					if (fieldIndex == fieldCount - 1) {
						recordBlock.writeComplete(recordIdx);
					}
					recordIdx++;
				}
			}
		} catch (final ClassCastException e) {
			// Adds the store, field and tuple to the message. A null tuple means the failure
			// happened before any tuple was read.
			if (currentTuple != null && fieldIndex >= 0) {
				final IWritableDictionary dic =
					SchemaHelper.getWritableDictionary(queryMetadata, storeId, fieldIndex);
				final ClassCastException e2;
				if (dic == null) {
					e2 =
						new ClassCastException(
							"The value "
								+ currentTuple[fieldIndex]
								+ " of type "
								+ e.getMessage()
								+ ". "
								+ this.getExceptionLocation(storeId, fieldIndex, currentTuple)
						);
				} else {
					e2 =
						new ClassCastException(
							"Incorrect type "
								+ currentTuple[fieldIndex].getClass().getSimpleName()
								+ " for tuple with value "
								+ currentTuple[fieldIndex]
								+ " for lookup in dictionary of type "
								+ dic.getClass().getSimpleName()
								+ ". "
								+ this.getExceptionLocation(storeId, fieldIndex, currentTuple)
						);
				}
				e2.addSuppressed(e);
				throw e2;
			} else {
				throw new IxdaRoRuntimeException(e);
			}
		} catch (final Exception e) {
			// Any other exception is logged with its field name and rethrown unchanged.
			LOGGER.log(
				Level.WARNING,
				"Error contributing to field " + recordFormat.getFieldName(fieldIndex),
				e
			);
			throw e;
		}
	}

	/**
	 * @param storeId    the id of the store.
	 * @param fieldIndex the index of the field on which an exception occurred.
	 * @param tuple      the tuple on which an exception occurred.
	 * @return A description of where an exception might have occurred.
	 */
	@SuppressWarnings("NullAway")
	protected String getExceptionLocation(final int storeId, final int fieldIndex, final Object[] tuple) {
		final IDatastoreSchemaMetadata metadata = this.schema.getMetadata();
		return "Exception in store: "
				+ metadata.getStoreMetadata(storeId).getName()
				+ ", field: "
				+ metadata.getStoreMetadata(storeId)
				.getStoreFormat()
				.getRecordFormat()
				.getFieldName(fieldIndex)
				+ ", for tuple: "
				+ Arrays.toString(tuple)
				+ ".";
	}

	/**
	 * Transform a collection of tuple to a record block by writing only key fields into the given
	 * record block.
	 *
	 * @param storeId      the id of the store.
	 * @param keyFields    the key fields indexes
	 * @param tuples       the tuples to transform to key records
	 * @param recordBlock  the record block where to write
	 * @param startIdx     the index from which to write.
	 *                     Should be 0 unless the write occurs by batch.
	 */
	protected void transformToKeyRecords(
			final int storeId,
			final int[] keyFields,
			final Collection<? extends Object[]> tuples,
			final IWritableRecordBlock<? extends IRecordReader> recordBlock,
			final int startIdx) {
		// Transform the keys to a record block
		final IDatastoreSchemaQueryMetadata queryMetadata = this.schema.getQueryMetadata();
		final int keyFieldCount = keyFields.length;
		int keyFieldIndex = -1;
		Object[] currentTuple = null;
		try {
			// Key tuples hold only key values, in keyFields order. Tuple slot keyFieldIndex goes
			// to record field keyFields[keyFieldIndex]. Example: keyFields [0,2] sends slot 0 to
			// field 0 and slot 1 to field 2.
			for (keyFieldIndex = 0; keyFieldIndex < keyFieldCount; keyFieldIndex++) {
				// Fields for the tuple
				final int fieldIndex = keyFields[keyFieldIndex];
				// Dictionary for the field
				final IWritableDictionary<Object> dic =
					SchemaHelper.getWritableDictionary(
						queryMetadata,
						storeId,
						fieldIndex
					);
				// Default value for the field
				final Object defaultValueForField =
					recordBlock.getRecordFormat().getDefault(fieldIndex);
				int recordIdx = startIdx;
				for (final Object[] tuple : tuples) {
					currentTuple = tuple;
					// A key tuple's length must equal the number of key fields, not the store's
					// field count.
					if (keyFieldCount != tuple.length) {
						throw new IllegalStateException(
							"Expected tuple length is "
								+ keyFieldCount
								+ " but received a tuple of length "
								+ tuple.length
								+ ": "
								+ Arrays.toString(tuple)
						);
					}

					if (keyFieldIndex == 0) {
						recordBlock.writeStarted(recordIdx);
					}
					// A null key writes the field default. Any other key value needs a dictionary
					// on that field, which is asserted.
					if (tuple[keyFieldIndex] == null) {
						recordBlock.write(
							recordIdx,
							fieldIndex,
							defaultValueForField
						);
					} else {
						assert dic != null;
						recordBlock.writeInt(
							recordIdx,
							fieldIndex,
							dic.map(tuple[keyFieldIndex])
						);
					}
					if (keyFieldIndex == keyFieldCount - 1) {
						recordBlock.writeComplete(recordIdx);
					}
					recordIdx++;
				}
			}
		} catch (final ClassCastException e) {
			if (currentTuple == null) {
				throw new IxdaRoRuntimeException(e);
			} else {
				final int fieldIndex = keyFields[keyFieldIndex];
				final IWritableDictionary dic =
					SchemaHelper.getWritableDictionary(queryMetadata, storeId, fieldIndex);
				throw new ClassCastException(
					"Incorrect type "
						+ currentTuple[keyFieldIndex].getClass().getSimpleName()
						+ " for tuple with value "
						+ currentTuple[keyFieldIndex]
						+ " for lookup in dictionary of type "
						+ dic.getClass().getSimpleName()
						+ ". "
						+ this.getExceptionLocation(storeId, fieldIndex, currentTuple)
				);
			}
		}
	}

	/** Checks whether the store can be modified. Throws an exception if not. */
	protected void checkWritable(final int storeId) throws NoTransactionException {
		// The flag is set for the transaction's writable stores from start to commit or rollback,
		// and updateWhere clears it for the stores it reads.
		if (!this.writableStores[storeId].get()) {
			throw new NoTransactionException(
				"The store "
						+ this.schema.getStore(storeId).getMetadata().getName()
						+ " cannot be modified. Transaction should have been started on this store."
						+ " Writable stores are: "
						+ getWritableStores()
						+ "."
			);
		}
	}

	/** @return the name of the stores currently open for transactions. Used for debugging. */
	protected Collection<String> getWritableStores() {
		final IDirectedMultiGraph<String, IMultiVersionStore, ?> graph = this.schema.getStoreGraph();
		final Collection<String> writables = new ArrayList<>(graph.size());
		// Store ids are taken as 0 to graph size minus 1.
		for (int i = 0; i < graph.size(); i++) {
			if (this.writableStores[i].get()) {
				writables.add(this.schema.getStore(i).getMetadata().getName());
			}
		}
		return writables;
	}

	// ****************************************************************************** //
	//               Used methods for additions (and update) to the store             //
	// ****************************************************************************** //

	/**
	 * Request the schema to add records supplied by a {@link IRecordBlock} to the store
	 *
	 * @param storeId      the id of the database of the store where records should be added
	 * @param records      a {@link IRecordBlock} containing all the records to adds
	 * @throws NoTransactionException if the store is not open for transactions
	 */
	@Override
	public void addRecords(
			final int storeId,
			final IRecordBlock<? extends IRecordReader> records)
			throws NoTransactionException {
		// Check if the store is open
		this.checkWritable(storeId);

		// If the store is open for transactions, adds the block to a pending transaction
		this.addTimer.start();
		try {
			this.getSchemaTransactionManager().addRecords(storeId, records, true);
		} catch (final Exception e) {
			throw new IxdaRoRuntimeException(
				"An exception occurred while adding records to store "
					+ this.schema.getStore(storeId)
					.getMetadata()
					.getName(),
				e
			);
		}
		this.addTimer.stop();

		// Counts every record of the block, including records that update existing keys.
		this.addedRecordsMonitor.recordQuantity(records.size());
	}

	// ****************************************************************************** //
	//                      Used methods for removal from the store                   //
	// ****************************************************************************** //

	/**
	 * Removes the records specified by the set of key tuples.
	 * The tuples of keys are transformed into several {@link IRecordBlock record blocks}
	 * that are removed by batches.
	 *
	 * @param storeId the id of the store where the tuples should be removed from
	 * @param keys    a collection of tuples representing the keys of the records to remove
	 * @throws NoTransactionException a runtime exception if the store has
	 *                                not been opened for transactions
	 * @throws UnsupportedOperationException if the deletion is impossible by key
	 *                                      (without key on the store)
	 */
	@Override
	public void removeAll(final int storeId, final Collection<Object[]> keys)
			throws NoTransactionException, DatastoreTransactionException {

		// Check consistency of number of records
		int numKeys;
		// Null or empty input is a no-op. Otherwise the key check runs before any transformation,
		// so a store without a key fails fast.
		if ((keys == null) || (numKeys = keys.size()) == 0) {
			return;
		} else {
			// Deletion by record is possible only if the store has a key
			this.checkCanRemoveRecordsFromStore(storeId);
			if (numKeys <= TUPLES_TRANSFORMATION_SPLIT_SIZE) {
				// Case of one record block.
				final IStoreFormat storeFormat =
					this.schema.getMetadata().getStoreMetadata(storeId).getStoreFormat();
				final IWritableRecordBlock<? extends IRecordReader> block =
					new AppendOnlyByteRecordBlock(keys.size(), storeFormat.getRecordFormat());

				// Transform
				this.transformToKeyRecords(
					storeId,
					storeFormat.getKeyFields(),
					keys,
					block,
					0
				);

				// Remove the records of the block
				this.removeRecords(storeId, block);
			} else {
				final List<Object[]> tuplesList = keys instanceof List ?
													(List<Object[]>) keys
													:
													new ArrayList<>(keys);
				final Collection<IRecordBlock<? extends IRecordReader>> blocks =
					TransformTupleAction.transformTuples(
						this,
						tuplesList,
						true,
						storeId,
						ForkJoinTask.inForkJoinPool() ? null : VallarelPools.commonPool(),
						TUPLES_TRANSFORMATION_SPLIT_SIZE
					);

				for (final IRecordBlock<? extends IRecordReader> block : blocks) {
					this.removeRecords(storeId, block);
				}
			}
		}
	}

	/**
	 * Checks whether the store supports records removal (in this case records removal by key) or if an
	 * {@link UnsupportedOperationException} should be thrown.
	 *
	 * @param storeId the store id.
	 * @throws UnsupportedOperationException if the store does not
	 *                                       support removals.
	 */
	protected void checkCanRemoveRecordsFromStore(final int storeId)
			throws UnsupportedOperationException {
		final IStoreFormat storeFormat =
			this.schema.getMetadata().getStoreMetadata(storeId).getStoreFormat();
		if (storeFormat.getKeyFields().length == 0) {
			throw new UnsupportedOperationException(
				"Deletions by key are not supported in the store "
					+ storeFormat.getStoreName()
					+ " because it has no key. Please use removewhere() instead."
			);
		}
	}

	@Override
	public void removeWhere(final String storeName, final ICondition condition)
			throws NoTransactionException, DatastoreTransactionException {

		// Check if the query is valid
		this.checkValidity(storeName, condition);

		final IMultiVersionStore store = this.schema.getStore(storeName);
		this.checkWritable(store.getMetadata().getId());

		this.checkConditionStores(storeName, condition);

		if (BaseConditions.isFalseCondition(condition)) {
			// nothing to remove
			return;
		}

		// Partitions are dropped when the condition selects whole partitions; otherwise a generic
		// delete runs with a query selecting every field.
		if (!this.tryExecuteAsDropPartitions(store, condition)) {
			this.schemaTransactionManager.deleteWhere(
				store.getMetadata().getId(),
				this.getQuery(storeName, condition)
			);
		}
	}

	/**
	 * Extracts the ids of the stores that will be touched by a query (either because it is the base
	 * store or the target of the field joins).
	 *
	 * @return the set of store ids
	 */
	public static TIntCollection extractStoresIdsFromFields(
			final IMultiVersionDatastoreSchema schema,
			final int baseStoreId,
			final Collection<FieldPath> selectedFields) {
		// Guess which stores are read by the selection to register a dependency on them
		final TIntCollection storeIds = new QIntSet(-1);
		// The base store is always contained in the list
		storeIds.add(baseStoreId);

		final IDatastoreSchemaMetadata metadata = schema.getMetadata();
		final IStoreMetadata baseStoreMetadata = metadata.getStoreMetadata(baseStoreId);
		// The base store is always included, and each field adds the store it reaches; the set
		// removes repeats.
		for (final FieldPath selectedField : selectedFields) {
			storeIds.add(
				SchemaHelper.getStoreMetadata(
					metadata,
					new ReachableField(
						baseStoreMetadata.getName(),
						selectedField
					)
				).getId()
			);
		}
		return storeIds;
	}

	@Override
	public void updateWhere(
			final ISelection selection,
			final ICondition condition,
			final ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) {
		final String selectedBaseStoreName = selection.getBaseStore();
		// Check if the query is valid
		this.checkValidity(selectedBaseStoreName, condition);

		final int baseStoreId = this.schema.getStore(selectedBaseStoreName)
			.getMetadata()
			.getId();
		this.checkWritable(baseStoreId);

		final Set<FieldPath> fieldsToBeFlushed = Stream.concat(
			selection.getFields()
				.stream()
				.map(AliasedField::getFieldPath),
			condition.getFieldPaths()
				.stream()
		).collect(Collectors.toSet());

		// Contains the base store and every store reached by a selected or condition field,
		// without duplicates.
		final TIntList dependantStoresIds = new TIntArrayList(
			extractStoresIdsFromFields(schema, baseStoreId, fieldsToBeFlushed)
		);
		final ICompiledQuery cQuery =
			this.getQuery(selectedBaseStoreName, selection.getFields(), condition);

		// The stores read by the update where are marked non-writable during the procedure,
		// then their previous state is restored.
		final boolean[] oldState = markStoresWritable(dependantStoresIds, new boolean[dependantStoresIds.size()]);
		try {
			this.schemaTransactionManager.updateWhere(
				baseStoreId,
				cQuery,
				updateWhereProcedure,
				dependantStoresIds.toArray()
			);
		} finally {
			// Restores the exact previous flags even when the procedure throws.
			markStoresWritable(dependantStoresIds, oldState);
		}
	}

	/**
	 * @param store      the base store
	 * @param fields     the fields to include in the selection
	 * @param condition  the conditions on the fields
	 * @return the query
	 */
	private ICompiledQuery getQuery(
			final String store,
			final List<AliasedField> fields,
			final ICondition condition) {
		return DatastoreQueryHelper.getQuery(this.schema, store, condition, fields);
	}

	/**
	 * @param storeName the base store
	 * @param condition the condition to match records of the store
	 * @return a query selecting all the fields of the records of the store matching the condition
	 */
	private ICompiledQuery getQuery(final String storeName, final ICondition condition) {
		final List<AliasedField> fields =
			this.schema.getStore(storeName)
				.getMetadata()
				.getFieldNames()
				.stream()
				.map(AliasedField::fromFieldName)
				.collect(Collectors.toList());
		return this.getQuery(storeName, fields, condition);
	}

	@Override
	public void registerCommitTimeUpdateWhereTrigger(
			final String triggerName,
			final int priority,
			final ISelection selection,
			final ICondition condition,
			final ITransactionManager.IUpdateWhereProcedure updateWhereProcedure)
		throws DatastoreTransactionException {
		this.schemaTransactionManager.registerCommitTimeUpdateWhereTrigger(
			triggerName,
			priority,
			selection,
			condition,
			updateWhereProcedure
		);
	}

	@Override
	public void registerInsertionTimeUpdateWhereTrigger(
			final String triggerName,
			final int priority,
			final ISelection selection,
			final ICondition baseStoreCondition,
			final ITransactionManager.IUpdateWhereProcedure updateWhereProcedure)
		throws DatastoreTransactionException {
		this.schemaTransactionManager.registerInsertionTimeUpdateWhereTrigger(
			triggerName,
			priority,
			selection,
			baseStoreCondition,
			updateWhereProcedure
		);
	}

	@Override
	public void unregisterInsertionTimeUpdateWhereTrigger(
			final String storeName,
			final String triggerName)
		throws DatastoreTransactionException {
		this.unregisterUpdateWhereTrigger(storeName, triggerName, true);
	}

	@Override
	public void unregisterCommitTimeUpdateWhereTrigger(
			final String storeName,
			final String triggerName)
		throws DatastoreTransactionException {
		this.unregisterUpdateWhereTrigger(storeName, triggerName, false);
	}

	protected void unregisterUpdateWhereTrigger(
			final String storeName,
			final String triggerName,
			final boolean insertionTimeTrigger)
			throws DatastoreTransactionException {
		final int storeId = this.schema.getStore(storeName).getMetadata().getId();
		this.schemaTransactionManager.unregisterUpdateWhereTrigger(
			storeId,
			triggerName,
			insertionTimeTrigger
		);
	}

	@Override
	public IDatastoreSchemaTransactionInformation revertToVersion(
			final IDatabaseVersion targetVersion)
		throws DatastoreTransactionException {

		return this.revertToVersion(((IDatastoreVersion) targetVersion).getSchema(), true, true);
	}

	protected IDatastoreSchemaTransactionInformation revertToVersion(
			final IDatastoreSchemaVersion targetVersion,
			final boolean start,
			final boolean commit)
		throws DatastoreTransactionException {

		// With start=false a transaction must already be attached to this thread.
		final long transactionId = start ? this.startTransaction(true) : this.current.get().getId();

		try {
			this.schemaTransactionManager.revertToVersion(targetVersion);
		} catch (final RuntimeException e) {
			this.rollbackTransaction();
			throw e;
		}

		// With commit=false the transaction stays open and null is returned.
		if (commit) {
			return this.commitTransaction();
		}
		return null;
	}

	/**
	 * Runs a {@link QueryValidator} to check if the query is valid.
	 *
	 * @param storeName the name of the base store
	 * @param condition the condition of the query or null if no condition
	 * @throws InvalidQueryException if the query is invalid
	 */
	protected void checkValidity(final String storeName, final ICondition condition)
			throws InvalidQueryException {
		final IDatastoreSchemaMetadata metaData = this.schema.getMetadata();
		final QueryValidator validator = new QueryValidator(metaData);
		final InvalidQueryExceptionBuilder exceptionBuilder =
			new InvalidQueryExceptionBuilder(storeName, metaData);

		// No selected columns to check
		// Check the condition
		validator.validateCondition(storeName, exceptionBuilder, condition);

		if (exceptionBuilder.containsErrors()) {
			throw exceptionBuilder.buildException();
		}
	}

	/**
	 * If the condition can be interpreted as drop request for partitions using dictionarization, it
	 * executes the drop partitions.
	 *
	 * @return whether the partitions were dropped
	 * @throws DatastoreTransactionException if dropping the partitions failed
	 */
	protected boolean tryExecuteAsDropPartitions(
			final IMultiVersionStore store,
			final ICondition removeWhereCondition)
			throws DatastoreTransactionException {

		// Simplify the predicate
		final ICondition rewrittenCondition =
			new ConditionNormalizer().normalizeConditionWithoutTypeCasting(removeWhereCondition);

		// A condition that is always true drops every partition (empty map), which clears the
		// store.
		if (BaseConditions.isTrueCondition(rewrittenCondition)) {
			// True predicate: delete all rows, clear the store
			this.schemaTransactionManager.dropPartitions(
				store.getMetadata().getId(),
				QIntIntHashMap.EMPTY_MAP
			);
			return true;
		}

		// Compute the condition map field => values to invalidate
		final IIntIntMultiMap<TIntList> valuesByField = new IntIntArrayListMultiMap(-1);
		if (this.computeDropCondition(store, rewrittenCondition, valuesByField)) {
			// Compute the dictionarized map of values
			final int[] fields = valuesByField.keys();
			final TIntList[] values = valuesByField.values(new TIntList[] {});
			// currentValue is a scratch array filled position by position during the recursion.
			this.dropPartitions(
				store.getMetadata().getId(),
				fields,
				values,
				new int[fields.length],
				0
			);
			return true;
		} else {
			return false;
		}
	}

	protected void dropPartitions(
			final int storeId,
			final int[] fields,
			final TIntList[] valueSets,
			final int[] currentValue,
			final int pos)
			throws DatastoreTransactionException {
		// Enumerates the cartesian product of the value lists. Example: fields [1,4] with values
		// [[7,8],[2]] drops {1:7,4:2} then {1:8,4:2}.
		if (pos == fields.length) {
			// Compute the impacted partitions
			this.schemaTransactionManager.dropPartitions(
				storeId,
				new QIntIntHashMap(fields, currentValue)
			);
		} else {
			final int pos0 = pos;
			valueSets[pos].forEach(value -> {
				currentValue[pos0] = value;
				try {
					this.dropPartitions(storeId, fields, valueSets, currentValue, pos0 + 1);
				} catch (final DatastoreTransactionException e) {
					// Trove procedures cannot throw checked exceptions, so the exception is
					// wrapped.
					throw new IxdaRoRuntimeException(e);
				}
				// Returning true continues the iteration.
				return true;
			});
		}
	}

	protected boolean computeDropCondition(
			final IMultiVersionStore store,
			final ICondition removeWhereCondition,
			final IIntIntMultiMap<TIntList> valuesByField) {

		final IStoreMetadata storeMetadata = store.getMetadata();
		final IDictionaryProvider dictionaries =
			this.schema.getDictionaries().getStoreDictionaries(storeMetadata.getName());
		final IPartitioning partitioning = storeMetadata.getPartitioning();

		if (this.collectDropCondition(dictionaries, storeMetadata, removeWhereCondition, valuesByField)) {
			return partitioning.canDropPartition(valuesByField);
		}
		return false;

	}

	protected boolean collectDropCondition(
			final IDictionaryProvider dictionaries,
			final IStoreMetadata storeMetadata,
			final ICondition removeWhereCondition,
			final IIntIntMultiMap<TIntList> valuesByField) {
		// Anything that is not a constant condition, such as OR, NOT or a range, is refused, and
		// the caller falls back to a generic delete.
		if (removeWhereCondition instanceof IConstantCondition) {
			// Supported conditions are AND, EQUALS and IN
			final IConstantCondition ccd = (IConstantCondition) removeWhereCondition;
			final Object operand = ccd.getOperand();

			switch (ccd.getImplementationCode()) {
				case AND:
					// Every child must be supported; all of them fill the same field-to-values
					// map.
					for (final ICondition child : ccd.getSubConditions()) {
						if (!this.collectDropCondition(dictionaries, storeMetadata, child, valuesByField)) {
							return false;
						}
					}
					return true;
				case EQ: {
					// Get the index of the field
					final int eqFieldId =
							storeMetadata
									.getFieldIndex(ccd.getFieldPaths().get(0).getField());
					// Check that there is only one equality for a field
					if ((eqFieldId == -1) || valuesByField.containsKey(eqFieldId)) {
						return false;
					}

					// Dictionarize the value, values missing from the dictionary are skipped
					final TIntList eqDictionarizedValues =
							getDictionarizedValues(
									eqFieldId,
									dictionaries,
									Collections.singleton(operand)
							);

					// If no operand is in the dictionary, the drop is refused and the generic
					// delete runs instead.
					if (eqDictionarizedValues.isEmpty()) {
						return false;
					}

					// Put this entries in the map
					valuesByField.put(eqFieldId, eqDictionarizedValues);
					return true;
				}
				case IN: {
					// Get the index of the field
					final int inFieldId =
							storeMetadata
									.getFieldIndex(ccd.getFieldPaths().get(0).getField());
					// Check that there is only one IN condition for a field
					if ((inFieldId == -1) || valuesByField.containsKey(inFieldId)) {
						return false;
					}

					// Dictionarize the values, values missing from the dictionary are skipped
					final TIntList inDictionarizedValues =
							getDictionarizedValues(
									inFieldId,
									dictionaries,
									CollectionUtil.castToSet(
											operand
									)
							);

					// Same rule as EQ: an empty set of known values is refused.
					if (inDictionarizedValues.isEmpty()) {
						return false;
					}

					// Put this entries in the map
					valuesByField.put(inFieldId, inDictionarizedValues);
					return true;
				}
				default:
					return false;
			}
		}
		return false;
	}

	protected TIntList getDictionarizedValues(
			final int fieldIndex,
			final IDictionaryProvider dictionaries,
			final Set<Object> values) {
		final TIntArrayList dictionarizedValues = new TIntArrayList();
		@SuppressWarnings("unchecked")
		final IDictionary<Object> dic = (IDictionary<Object>) dictionaries.getDictionary(fieldIndex);
		// Without a dictionary the list stays empty, which makes the caller refuse the drop.
		if (dic == null) {
			// no dictionary
			return dictionarizedValues;
		}

		for (final Object value : values) {
			final int pos = dic.getPosition(value);
			// A negative position means the value is not in the dictionary, so it is skipped.
			if (pos >= 0) {
				dictionarizedValues.add(pos);
			}
		}
		return dictionarizedValues;
	}

	/**
	 * Returns a dictionarized map from the original values passed in parameter.
	 *
	 * @param valuesByField all the original values, by field name.
	 * @return the dictionarized map, or null if a value is not in its dictionary.
	 */
	public static TIntIntMap getDictionizedValueMap(
			final IMultiVersionDatastoreSchema schema,
			final String storeName,
			final Collection<? extends Map.Entry<String, Object>> valuesByField) {

		final IMultiVersionStore baseStore = schema.getStore(storeName);
		if (baseStore == null) {
			throw new IllegalArgumentException("Could not find store " + storeName);
		}

		final IDictionaryProvider dictionaries =
			schema.getDictionaries().getStoreDictionaries(storeName);
		final IPartitioning partitioning = baseStore.getMetadata().getPartitioning();

		final int[] fieldIndexes = new int[valuesByField.size()];
		final TIntIntMap dictionizedMap = new QIntIntHashMap();

		int i = 0;
		for (final Map.Entry<String, Object> e : valuesByField) {

			// Find the field index
			fieldIndexes[i] = baseStore
				.getMetadata()
				.getStoreFormat()
				.getRecordFormat()
				.getFieldIndex(e.getKey());
			// Check it is a partitioning field
			if (!partitioning.isPartitionedByValue(fieldIndexes[i])) {
				throw new IllegalArgumentException(
					"The field " + e.getKey() + " is not a partitioned by value."
				);
			}
			@SuppressWarnings("unchecked")
			final IDictionary<Object> dic =
				(IDictionary<Object>) dictionaries.getDictionary(fieldIndexes[i]);

			final int dictionizedValue = dic.getPosition(e.getValue());
			// A single value absent from its dictionary makes the whole result null.
			if (dictionizedValue < 0) {
				return null;
			}
			dictionizedMap.put(fieldIndexes[i], dictionizedValue);

			i++;
		}
		return dictionizedMap;
	}

	/**
	 * Checks the stores read through the join fields of the condition of a deletion. When one of
	 * them can also be written in the current transaction, an exception is thrown.
	 *
	 * @param baseStoreName the base store of the condition
	 * @param condition     the condition of the deletion
	 */
	protected void checkConditionStores(
			final String baseStoreName,
			final ICondition condition)
			throws DatastoreTransactionException {
		final List<FieldPath> fields = condition.getFieldPaths();
		for (final FieldPath field : fields) {
			final IStoreMetadata[] stores =
				SchemaHelper.getStoresInFieldPath(
					this.schema.getMetadata(),
					new ReachableField(baseStoreName, field)
				);
			// Skip the first store of the path, which is the base store.
			for (int i = 1; i < stores.length; i++) {
				final IStoreMetadata storeInPath = stores[i];
				// The first store of the path is the base store and is skipped; any joined store
				// that is writable makes the deletion fail.
				if (this.writableStores[storeInPath.getId()].get()) {
					throw new DatastoreTransactionException(
						"Condition "
							+ condition
							+ " reads in store, or through store "
							+ storeInPath.getName()
							+ ", which can also be written in this transaction: concurrency within a transaction will "
							+ "cause an undefined behavior and is thus forbidden."
					);
				}
			}
		}
	}

	/**
	 * Request the schema to remove records supplied by a {@link IRecordBlock} from the
	 * given store.
	 *
	 * @param storeId      the id of the database of the store which records should be removed from
	 * @param records      a {@link IRecordBlock} containing all the records to remove
	 * @throws NoTransactionException if the store is not open for transactions
	 */
	@Override
	public void removeRecords(final int storeId, final IRecordBlock<? extends IRecordReader> records)
			throws NoTransactionException {
		// Check if the store is open
		this.checkWritable(storeId);

		this.removeTimer.start();
		// Records are removed one call at a time; the monitor below counts the whole block.
		for (final IRecordReader recordReader : records) {
			this.getSchemaTransactionManager().removeRecord(storeId, recordReader);
		}
		this.removeTimer.stop();
		this.removedRecordsMonitor.recordQuantity(records.size());
	}

	@Override
	public void stop() throws DatastoreTransactionException {
		// rollback any opened transaction
		if (this.stopped) {
			// Calling stop again is a no-op.
			return;
		}

		try {
			// Only the calling thread's transaction is rolled back.
			this.rollbackTransaction();
		} catch (final NoTransactionException nte) {
			// ok because there was no more opened transaction
		}

		// Set after the rollback; any later startTransaction throws IllegalStateException.
		this.stopped = true;
	}

	/**
	 * Marker put in the thread-local during a maintenance operation. startTransaction refuses it
	 * and commitTransaction treats it as no transaction.
	 */
	private static class MaintenanceOperationInformation extends DatastoreSchemaTransactionInformation {

		public MaintenanceOperationInformation() {
			// Id -1 with empty store arrays, and null metadata and branch.
			super(null, -1L, null, false, new int[]{}, new int[]{}, new int[]{}, TransactionStatisticsOption.NONE);
		}

	}

	// ****************************************************************************** //
	//                             JMX methods                                        //
	// ****************************************************************************** //

	/** @return The number of milliseconds the last transaction took. */
	@JmxAttribute(desc = "The time that took the last transaction (in ms)")
	public Long getLatestTransactionTime() {
		return (Long) this.transactionMonitor.getIndicator("LATEST");
	}

	/** @return The average number of milliseconds a transaction took. */
	@JmxAttribute(desc = "The average time of the transactions (in ms)")
	public Double getAvgTransactionTime() {
		return (Double) this.transactionMonitor.getIndicator("AVG");
	}

	/** @return The number of transactions executed */
	@JmxAttribute(desc = "The number of transactions")
	public Long getNumberTransactions() {
		return (Long) this.transactionMonitor.getIndicator("COUNT");
	}

	/** @return The number of records added or updated. */
	@JmxAttribute(desc = "The total added or updated records")
	public Long getAddedOrUpdatedRecords() {
		return (Long) this.addedRecordsMonitor.getIndicator("TOTAL");
	}

	/** @return The number of records removed. */
	@JmxAttribute(desc = "The total removed records (not taking into account the remove where)")
	public Long getRemovedRecords() {
		return (Long) this.removedRecordsMonitor.getIndicator("TOTAL");
	}

	/** @return The overall add speed, in records per seconds. */
	@JmxOperation(desc = "The overall add speed (records per second)", params = {})
	public Double addSpeed() {
		final Long totalTransactionTime = (Long) this.transactionMonitor.getIndicator("TOTAL");
		final Long records = this.getAddedOrUpdatedRecords();
		if (totalTransactionTime != null && records != null) {
			// Records per second over the summed commit durations, not the time spent adding.
			// Example: 5,000 records over 2,000 ms of commits gives 2,500 per second. Null until
			// both indicators exist.
			return (double) records / totalTransactionTime * 1_000;
		} else {
			return null;
		}
	}

	/** @return The overall remove speed, in records per seconds. */
	@JmxOperation(desc = "The overall remove speed (records per second)", params = {})
	public Double removalSpeed() {
		final Long totalTransactionTime = (Long) this.transactionMonitor.getIndicator("TOTAL");
		final Long records = this.getRemovedRecords();
		if (totalTransactionTime != null && records != null) {
			return (double) records / totalTransactionTime * 1_000;
		} else {
			return null;
		}
	}

	// ****************************************************************************** //
	//                             INNER CLASSES                                      //
	// ****************************************************************************** //

	public static class TransformTupleAction extends BoundedAction {

		protected final TransactionManager transactionManager;
		protected final List<Object[]> tuples;
		/** Indicates if the transformation is for removing records or adding them. */
		protected final boolean forRemoval;
		protected final int storeId;
		protected final SortedMap<Integer, IRecordBlock<? extends IRecordReader>> blocksToInsert;

		/**
		 * Constructor.
		 *
		 * @param transactionManager the transaction manager.
		 * @param tuples        the tuples to insert in the store.
		 * @param forRemoval    if the records are intended to be removed.
		 * @param storeId       the id of the store where the tuples should be inserted or removed.
		 * @param batchSize     the size after which the transformation task is subdivided.
		 */
		public TransformTupleAction(
				final TransactionManager transactionManager,
				final List<Object[]> tuples,
				final boolean forRemoval,
				final int storeId,
				final int batchSize) {
			// The range [0, size) is subdivided once it is larger than batchSize.
			super(tuples.size(), batchSize);
			this.transactionManager = transactionManager;
			this.tuples = tuples;
			this.forRemoval = forRemoval;
			this.storeId = storeId;
			// Sorted by range start, so values() returns blocks in tuple order.
			this.blocksToInsert = new TreeMap<>();
		}

		@Override
		protected void execute(final int from, final int to) throws Exception {
			final int numRecords = to - from;
			if (numRecords == 0) {
				return;
			}

			final IStoreFormat storeFormat =
				this.transactionManager.schema.getMetadata()
					.getStoreMetadata(this.storeId)
					.getStoreFormat();
			// Each range gets its own block, written from index 0.
			final IWritableRecordBlock<? extends IRecordReader> block =
				new AppendOnlyByteRecordBlock(numRecords, storeFormat.getRecordFormat());

			this.transactionManager
				.transformToRecords(
					storeFormat,
					this.forRemoval,
					this.tuples.subList(from, to),
					block,
					0
				);

			// Ranges may be transformed concurrently, so the shared map is guarded.
			synchronized (this.blocksToInsert) {
				// Two blocks with the same start index mean overlapping ranges.
				if (this.blocksToInsert.put(from, block) != null) {
					throw new IllegalStateException("Multiple contributions to index " + from);
				}
			}
		}

		/**
		 * Transforms the collection of tuples via a list of records block to put in the store.
		 *
		 * @param transactionManager the transaction manager.
		 * @param tuples             the collection of tuple to transform.
		 * @param forRemoval         indicates whether the records will be added or removed from the store.
		 * @param storeId            the store to insert them in.
		 * @param pool               the pool to use for that operation, or null to run in the current pool.
		 * @param batchSize          the size after which the transformation task is subdivided.
		 * @return the collection of transformed record blocks
		 */
		@SuppressWarnings("SameParameterValue")
		public static Collection<IRecordBlock<? extends IRecordReader>> transformTuples(
				final TransactionManager transactionManager,
				final List<Object[]> tuples,
				final boolean forRemoval,
				final int storeId,
				final ForkJoinPool pool,
				final int batchSize) {
			final TransformTupleAction action =
				new TransformTupleAction(
					transactionManager,
					tuples,
					forRemoval,
					storeId,
					batchSize
				);
			final RecursiveBoundedAction task = new RecursiveBoundedAction(action);
			// A null pool runs the task in the current thread or pool.
			if (pool != null) {
				pool.invoke(task);
			} else {
				task.invoke();
			}
			return action.blocksToInsert.values();
		}
	}

	@Override
	public IQueryRunner getQueryRunner() {
		return new DatastoreTransactionQueryRunner(this.schema, this.createDatastoreQueryRunner());
	}

	private com.ixdaro.database.datastore.private_.query.IQueryRunner createDatastoreQueryRunner() {
		return new DatastoreTransactionQueryRunnerLegacy(
			this.getSchemaTransactionManager().getDatastoreSchema(),
			this.writableStores
		);
	}

	@Override
	public Optional<IDatastoreSchemaTransactionInformation> performInTransaction(
			final IEditInstructions instructions,
			final ITransactionExceptionHandler exceptionHandler,
			final Properties properties,
			final String... storeNames) {

		// The performer is closed even when execute or commit throws.
		try (final TransactionPerformer performer = new TransactionPerformer(
			this,
			exceptionHandler,
			properties,
			storeNames
		)) {
			performer.execute(instructions);
			return performer.commitTransaction();
		}
	}

	@Override
	public void addTransactionListener(final ITransactionListener listener) {
		// Listener changes go through a maintenance operation, so they never overlap a running
		// transaction. Calling this from a thread with an open transaction throws
		// IllegalStateException.
		this.performMaintenanceOperation(
			() -> this.getSchemaTransactionManager().addTransactionListener(listener)
		);
	}

	@Override
	public void removeTransactionListener(final ITransactionListener listener)
		throws IllegalArgumentException {
		this.performMaintenanceOperation(
			() -> this.getSchemaTransactionManager().removeTransactionListener(listener)
		);
	}

	/** @return the id of the given store. */
	@Override
	public int getStoreId(final String storeName) {
		// An unknown name gives null, and unboxing it throws NullPointerException.
		return this.storeNameToStoreId.get(storeName);
	}

	/**
	 * @return An array containing the ids corresponding to the given store names.
	 */
	private int[] getStoreIds(final Collection<String> storeNames) {
		return storeNames.stream().mapToInt(this::getStoreId).toArray();
	}

	private int[] getAllStoreIds() {
		return getStoreIds(getSchemaDescription().getTableNames());
	}

}
