package com.ixdaro.database.datastore.internal.transaction.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.ITransactionListener;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.api.transaction.stats.IStoreTransactionStatistics;
import com.ixdaro.database.datastore.api.transaction.stats.TransactionStatisticsOption;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.internal.IStoreFormat;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.NoTransactionException;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IInternalDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IInternalRecordSetVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IMultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.IRecordSetTransaction;
import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.IStoreTransaction;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.transaction.IDatastoreSchemaTransactionManager;
import com.ixdaro.database.datastore.private_.transaction.impl.DatastoreSchemaTransactionInformation;
import com.ixdaro.tech.concurrency.internal.timing.ITimer;
import com.ixdaro.tech.concurrency.internal.timing.impl.StopWatch;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.internal.collections.IdentityHashSet;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.set.TIntSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.NonNull;

/**
 * Handles the transactions on the datastore schema side.
 *
 */
public class DatastoreSchemaTransactionManager implements IDatastoreSchemaTransactionManager {

	/** Class' logger. */
	private static final Logger logger = Logger.getLogger(DatastoreSchemaTransactionManager.class.getName());

	/** Whole transactions */
	public final static String TIMER_SCHEMA_TRANSACTION = "schema-transaction";
	public final static String TIMER_TRANSACTION_TYPE = "transaction-by-type";
	public final static String TIMER_SCHEMA_COMMIT = "schema-commit";
	/** Time spent in the prepare commit of the schema */
	public final static String TIMER_SCHEMA_PREPARE_COMMIT = "schema-prepare-commit";
	public final static String TIMER_SCHEMA_ADD = "schema-add";

	public final static String TIMER_SCHEMA_NOTIFY_COMMIT_START = "schema-notify-commit-start";

	public final static String TIMER_SCHEMA_NOTIFY_COMMIT_END = "schema-notify-commit-end";

	public final static String TIMER_SCHEMA_NOTIFY_COMMIT_ROLLBACK = "schema-notify-commit-rollback";

	static {
		// Registers the timer names with the shared StopWatch once, when the class is loaded.
		StopWatch.get().setChild(TIMER_SCHEMA_TRANSACTION, "transaction");
		/* Time per transaction type */
		StopWatch.get().setPureSum(TIMER_TRANSACTION_TYPE);
		StopWatch.get().setChild(TIMER_SCHEMA_ADD, "add");
		StopWatch.get().setChild(TIMER_SCHEMA_COMMIT, "commit");
		StopWatch.get().setChild(TIMER_SCHEMA_PREPARE_COMMIT, "schema-commit");
	}

	/** Associates a transaction id to the stores involved in that transaction. */
	protected final Map<Long, StoreStatus> storesForCurrentTransaction;

	/** The schema on which the transactions are run. */
	protected final IMultiVersionDatastoreSchema datastoreSchema;

	/** Generator of transaction ids. */
	protected final AtomicLong transactionIdGenerator = new AtomicLong(1);

	/** The transaction Ids for all the stores. **/
	protected final long[] storesTransactionId;

	/** The transactions that are running. **/
	protected final Map<Long, Boolean> runningTransactions;

	/**
	 * The set containing the {@link ITransactionListener} to notify when a new transaction is started, committed or rolled back.
	 */
	private final Set<ITransactionListener> transactionListeners;

	/**
	 * Fetched once and shared by every addRecords call.
	 */
	protected final ITimer addTimer = StopWatch.get().getTimer(TIMER_SCHEMA_ADD);

	/**
	 * Constructor.
	 *
	 */
	public DatastoreSchemaTransactionManager(IMultiVersionDatastoreSchema datastoreSchema) {
		super();

		this.datastoreSchema = datastoreSchema;

		// Store ids are used directly as array indexes, so the array spans 0 to the max id. With a
		// max store id of 4 it holds 5 counters; with no store the id defaults to -1 and the array
		// is empty.
		final int numStores = datastoreSchema.getMetadata().getMaxStoreId().orElse(-1) + 1;
		this.storesTransactionId = new long[numStores];
		this.storesForCurrentTransaction = new ConcurrentHashMap<>();
		this.runningTransactions = new ConcurrentHashMap<>();
		this.transactionListeners = Collections.synchronizedSet(IdentityHashSet.create());
	}

	/**
	 * Records which stores the transaction writes, commits and locks, for the later phases that
	 * look them up by id.
	 */
	@Override
	public void startTransaction(long transactionId, final int[] writableStoreIds, final int[] committedStoreIds, final int[] lockedStoreIds) {

		StopWatch.get().start(TIMER_SCHEMA_TRANSACTION);

		storesForCurrentTransaction.put(transactionId, new StoreStatus(writableStoreIds, committedStoreIds, lockedStoreIds));

		// Must be computed before any store is marked below, since marking makes the answer false.
		final boolean isInitialTransaction = DatastoreSchemaTransactionManager.isInitialTransactionPossible(datastoreSchema, committedStoreIds);

		// If even one committed store cannot take an initial transaction, all of them are marked,
		// so the stores of one transaction agree.
		if (!isInitialTransaction) {
			for (final int storeId : committedStoreIds) {
				datastoreSchema.getStore(storeId).markInitialTransactionAsImpossible();
			}
		}

		for (final int storeId : writableStoreIds) {
			// Bumps the per-store counter once per transaction that writes into the store.
			incrementStoreTransactionId(storeId);
		}
	}

	/**
	 * First commit phase: prepares the writable stores, notifies, fires the update and fills in
	 * the statistics of transactionInfo.
	 */
	@Override
	public void prepareCommitTransaction(long transactionId, DatastoreSchemaTransactionInformation transactionInfo) {
		StopWatch.get().start(TIMER_SCHEMA_COMMIT);

		final StoreStatus storesInTransaction = storesForCurrentTransaction.get(transactionId);

		StopWatch.get().start(TIMER_SCHEMA_PREPARE_COMMIT);

		// Let the store prepare the commit
		this.datastoreSchema.prepareCommit(storesInTransaction.getWritableStoreIds());
		// End of the 1st commit phase

		StopWatch.get().stop(TIMER_SCHEMA_PREPARE_COMMIT);

		// Listeners are told of the start only after the prepare phase has succeeded, and before
		// the schema fires its own event.
		notifyStartOfTransaction(transactionInfo);

		// Fire that a transaction has started
		datastoreSchema.fireTransactionStarted(
				storesInTransaction.getLockedStoreIds(),
				datastoreSchema.getMostRecentVersion().getEpoch(),
				transactionInfo);

		// Set that a transaction is running.
		this.runningTransactions.put(transactionId, true);

		// Fire the update event
		this.datastoreSchema.fireUpdate(storesInTransaction.getCommittedStoreIds(), isInitialTransactionPossible(datastoreSchema, storesInTransaction.getCommittedStoreIds()));

		for (final int storeId : storesInTransaction.getCommittedStoreIds()) {
			this.datastoreSchema.getStore(storeId).markInitialTransactionAsImpossible();
		}

		assert transactionInfo != null;
		// Statistics are gathered for the committed stores, not the locked ones, while their store
		// transactions are still reachable.
		final Map<IStoreFormat, IStoreTransactionStatistics> stats = collectTransactionsStatistics(storesInTransaction.getCommittedStoreIds(),
				transactionInfo.getStatisticsOption());
		transactionInfo.setTransactionStatistics(stats);
	}

	private void notifyStartOfTransaction(DatastoreSchemaTransactionInformation transactionInfo) {
		StopWatch.get().start(TIMER_SCHEMA_NOTIFY_COMMIT_START);
		forEachListener(listener -> listener.transactionStarted(
				transactionInfo.getId(),
				transactionInfo));
		StopWatch.get().stop(TIMER_SCHEMA_NOTIFY_COMMIT_START);
	}

	/**
	 * Executes an action for each of the registered listener. Logs and ignores any runtime exception thrown by the listeners.
	 *
	 * @param action the action to run on each listener
	 */
	private void forEachListener(final Consumer<ITransactionListener> action) {
		// A synchronized set must be locked by hand while it is iterated, else a concurrent add or
		// remove can break the iteration.
		synchronized (transactionListeners) {
			this.transactionListeners.forEach(listener -> {
				// A runtime exception from one listener does not keep the others from being
				// called; errors still propagate.
				try {
					action.accept(listener);
				} catch (RuntimeException error) {
					logger.log(Level.WARNING, "Error throw by a transaction listener, silently ignored", error);
				}
			});
		}
	}

	/**
	 * Second commit phase: commits the committed stores at the given epoch, then records that
	 * epoch in the version history.
	 */
	@Override
	public void commitTransaction(long transactionId, DatastoreSchemaTransactionInformation transactionInfo, IEpoch epoch) {
		final StoreStatus storesInTransaction = storesForCurrentTransaction.get(transactionId);

		// Notifiy Store Managers by passing commit to them.
		this.datastoreSchema.commit(epoch, storesInTransaction.getCommittedStoreIds());

		// These timers were started in startTransaction and prepareCommitTransaction.
		StopWatch.get().stop(TIMER_SCHEMA_COMMIT);
		StopWatch.get().stop(TIMER_SCHEMA_TRANSACTION);

		final IInternalDatastoreSchemaVersion newSchemaVersion = this.datastoreSchema.getMostRecentVersion();
		// The committed version must carry the epoch given by the caller; on a mismatch the
		// version history is not told of the commit.
		if (epoch.getId() != newSchemaVersion.getEpochId()) {
			throw new IllegalStateException("Expected epoch " + epoch + ", was " + newSchemaVersion.getEpoch());
		}

		// Commit to the schema version
		this.datastoreSchema.getVersionHistory().onCommit(epoch);
	}

	/**
	 * Notifies the registered {@link ITransactionListener}s that a transaction has been committed.
	 *
	 * @param newEpoch The epoch updated by this transaction.
	 */
	private void notifyCommitOfTransaction(long transactionId, final IEpoch newEpoch) {
		StopWatch.get().start(TIMER_SCHEMA_NOTIFY_COMMIT_END);
		forEachListener(listener -> listener.transactionCommitted(transactionId, newEpoch));
		StopWatch.get().stop(TIMER_SCHEMA_NOTIFY_COMMIT_END);
	}

	/**
	 * Gets the statistics for the given stores (identified by their IDs in this schema) if the given option is not {@link TransactionStatisticsOption#NONE}.
	 *
	 * @param lockedStoresIds The IDs of the stores that were updated in the finished transaction.
	 * @param option
	 *            The option allowing to pick the statistics calculation method, if any
	 * @return A map of {@link IStoreFormat stores formats} to
	 *         {@link IStoreTransactionStatistics transaction's statistics impact} for the given stores.
	 */
	protected Map<IStoreFormat, IStoreTransactionStatistics> collectTransactionsStatistics(final int[] lockedStoresIds, final TransactionStatisticsOption option) {
		if (option == TransactionStatisticsOption.NONE) {
			return Collections.emptyMap();
		} else {
			final Map<IStoreFormat, IStoreTransactionStatistics> storesStatistics = new HashMap<>(lockedStoresIds.length);

			/**
			 * Retrieves the store's statistics from the store transaction committed
			 */
			for (int storeId : lockedStoresIds) {
				final IMultiVersionStore mvStore = this.datastoreSchema.getStore(storeId);
				final IStoreTransaction storeTransaction = mvStore.getTransaction();
				// A store with no transaction gets no entry in the result, so the map can hold
				// fewer entries than there are ids.
				if (storeTransaction != null) {

					// Partitions dropped in this transaction, by partition id; the right element is the partition whose records are deleted
					final TIntObjectMap<IPair<List<int[]>, IMultiVersionStorePartition>> droppedPartitions = storeTransaction.getDroppedPartitions();
					final int maxPartitionIdInTransaction = storeTransaction.getMaxPartitionIdInTransaction();

					long nbAdded = 0;
					long nbUpdated = 0;
					long nbDeleted = 0;

					// iterate on the partitions. Some partition ids in this range may have no transaction.
					for (int partitionId = 0; partitionId <= maxPartitionIdInTransaction; ++partitionId) {

						final IStorePartitionTransaction partitionTransaction = storeTransaction.getPartition(partitionId);
						// Each dropped entry is removed as soon as its partition id is visited, so
						// the assertion after the loop can check that no dropped partition lies
						// beyond maxPartitionIdInTransaction.
						final IPair<List<int[]>, IMultiVersionStorePartition> droppedPartitionPair = droppedPartitions.remove(partitionId);

						if (partitionTransaction != null) {
							// if a partition has been modified in this transaction
							switch (partitionTransaction.getType()) {
							case INCREMENTAL:
								nbAdded += partitionTransaction.getImpact().getNbRecordsAdded();
								nbUpdated += partitionTransaction.getImpact().getNbRecordsUpdated();
								nbDeleted += partitionTransaction.getImpact().getNbRecordsDeleted();
								break;
							case INITIAL:
								final IRecordSetTransaction records = partitionTransaction.getRecords();
								// EXACT counts only the valid rows; any other option takes the
								// record set size, which can be higher.
								nbAdded += (option == TransactionStatisticsOption.EXACT) ? records.computeNumValidRows()
										: records.size();
								break;
							default:
								throw new UnsupportedOperationException("Cannot operate on type " + partitionTransaction.getType());
							}
						}

						// A partition can be both modified and dropped in the same transaction, in
						// which case both its impact and all records of its last version are
						// counted.
						if (droppedPartitionPair != null) {
							final IInternalRecordSetVersion records = droppedPartitionPair.getRight().getMostRecentVersion().getRecords();
							nbDeleted += (option == TransactionStatisticsOption.EXACT) ? records.computeNumValidRows()
									: records.size();
						}
					}

					// Reached only with assertions enabled; any entry left here was never visited
					// by the loop above and so was not counted in nbDeleted.
					assert droppedPartitions.isEmpty()
							: "Dropped partition(s) has/have been forgotten in store "
							+ mvStore.getMetadata().getName()
							+ ": "
							+ Arrays.toString(droppedPartitions.keys());

					final IStoreMetadata metadata = mvStore.getMetadata();
					// Keyed by store format, so two stores sharing a format would overwrite each
					// other's entry.
					storesStatistics.put(
							metadata.getStoreFormat(),
							new DatastoreSchemaTransactionInformation.StoreTransactionStatistics(metadata.getName(), nbAdded, nbUpdated, nbDeleted));

				}

			}

			return storesStatistics;
		}
	}

	/**
	 * Checks if a commitTransaction that would be done on those stores could be an initial one.
	 *
	 * @return True if updating those stores would be done during an initial transaction.
	 */
	public static boolean isInitialTransactionPossible(IMultiVersionDatastoreSchema datastoreSchema, final int[] storesCommittedInto) {
		// An empty array gives true, as allMatch holds on an empty stream.
		return Arrays.stream(storesCommittedInto)
				.allMatch(storeId -> datastoreSchema.getStore(storeId).isInitialTransactionPossible());
	}

	@Override
	public void rollbackTransaction(long transactionId) {
		// Get the storesIds corresponding to this transactionId.
		final StoreStatus storesInTransaction = storesForCurrentTransaction.remove(transactionId);

		// The status is removed first, so a second rollback of the same id throws.
		if (storesInTransaction == null) {
			throw new NoTransactionException();
		}

		// Rolls back the stores in the transaction.
		this.rollbackStores(storesInTransaction.getWritableStoreIds());

		// Fired before the id leaves runningTransactions, since fireTransactionRolledBack only
		// acts while the id is still there.
		StopWatch.get().stop(TIMER_SCHEMA_TRANSACTION);
		// Fire the rollback event.
		this.fireTransactionRolledBack(storesInTransaction.getLockedStoreIds(), transactionId);
		// Set no more transaction as running.
		this.runningTransactions.remove(transactionId);
	}

	/**
	 * Rolls back the given stores.
	 */
	protected void rollbackStores(final int[] storeIds) {
		this.datastoreSchema.rollback(storeIds);
	}

	/**
	 * Fire the rollback of the stores.
	 *
	 * @param lockedStoreIds The store ids for which the event will be unleashed.
	 */
	@Override
	public void fireTransactionRolledBack(final int[] lockedStoreIds, long transactionId) {
		// Only transactions that passed prepareCommitTransaction are in this map; a rollback
		// before that point notifies neither the schema nor the listeners.
		if (this.runningTransactions.get(transactionId) != null) {
			// Notifies the schema
			this.datastoreSchema.fireTransactionRolledback(lockedStoreIds);
			notifyRollbackOfTransaction(transactionId);
		}
	}

	/**
	 * Notifies registered listeners that a transaction has been rolled back.
	 */
	private void notifyRollbackOfTransaction(long transactionId) {
		StopWatch.get().start(TIMER_SCHEMA_NOTIFY_COMMIT_ROLLBACK);
		forEachListener(listener -> listener.transactionRolledBack(transactionId));
		StopWatch.get().stop(TIMER_SCHEMA_NOTIFY_COMMIT_ROLLBACK);
	}

	@Override
	public void fireTransactionCommitted(int[] lockedStoresIds, long transactionId, IEpoch epoch) {
		// Listeners hear of the commit before the schema fires its own event.
		notifyCommitOfTransaction(transactionId, epoch);
		datastoreSchema.fireTransactionCommitted(lockedStoresIds, epoch);
	}

	@Override
	public void endTransaction(long transactionId) {
		// Removing an id that is absent does nothing, so this can be called more than once.
		runningTransactions.remove(transactionId);
		storesForCurrentTransaction.remove(transactionId);
	}

	// --------------- Transaction methods - start ----------------

	@Override
	public void addRecords(int storeId, IRecordBlock<? extends IRecordReader> records, boolean triggerInsertionTimeUpdateWhere) {

		addTimer.start();
		IStoreTransaction storeTransaction = datastoreSchema.getStore(storeId).getOrCreateTransaction();
		// With the flag set, insertion-time triggers run over the whole block before submission;
		// otherwise records are submitted one by one untouched.
		if (triggerInsertionTimeUpdateWhere) {
			storeTransaction.applyInsertionTimeTriggersThenSubmit(records);
		} else {
			for (IRecordReader r : records) {
				storeTransaction.submitRecord(r);
			}
		}
		addTimer.stop();
	}

	@Override
	public void removeRecord(int storeId, IRecordReader key) {
		IStoreTransaction storeTransaction = datastoreSchema.getStore(storeId).getOrCreateTransaction();
		storeTransaction.submitDeletion(key);
	}

	@Override
	public void deleteWhere(int storeId, ICompiledQuery query) {
		IStoreTransaction storeTransaction = datastoreSchema.getStore(storeId).getOrCreateTransaction();
		storeTransaction.submitDeleteWhere(query);
	}

	@Override
	public void dropPartitions(int storeId, TIntIntMap valuesByFields) {
		IMultiVersionStore store = datastoreSchema.getStore(storeId);
		IStoreTransaction storeTransaction = store.getOrCreateTransaction();
		// An empty map means no condition, so every partition of the store is dropped.
		if (valuesByFields.isEmpty()) {
			// if there is no condition we drop all the partitions of the store.
			storeTransaction.dropPartitions(storeTransaction.getPartitionIds(), valuesByFields);
		} else {
			storeTransaction.dropPartitions(getPartitionId(storeTransaction.getMetadata(), valuesByFields), valuesByFields);
		}
	}

	/**
	 * Returns every partition that could hold records matching all the given field values.
	 */
	public static TIntSet getPartitionId(IStoreMetadata store, TIntIntMap valuesByField) {
		IPartitioning partitioning = store.getPartitioning();
		// Field ids and their values are handed over as two arrays taken from the same map.
		return partitioning.getPossiblePartitionIds(valuesByField.keys(), valuesByField.values());
	}

	// --------------- Transaction methods - end ----------------

	protected static class StoreStatus {
		@Override
		public String toString() {
			return "DatastoreSchemaTransactionManager.StoreStatus(writableStoreIds=" + Arrays.toString(this.getWritableStoreIds()) + ", committedStoreIds="
					+ Arrays.toString(this.getCommittedStoreIds()) + ", lockedStoreIds=" + Arrays.toString(this.getLockedStoreIds()) + ")";
		}

		@Override
		public boolean equals(final Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof DatastoreSchemaTransactionManager.StoreStatus)) {
				return false;
			}
			final DatastoreSchemaTransactionManager.StoreStatus other = (DatastoreSchemaTransactionManager.StoreStatus) o;
			if (!other.canEqual((Object) this)) {
				return false;
			}
			if (!Arrays.equals(this.getWritableStoreIds(), other.getWritableStoreIds())) {
				return false;
			}
			if (!Arrays.equals(this.getCommittedStoreIds(), other.getCommittedStoreIds())) {
				return false;
			}
			if (!Arrays.equals(this.getLockedStoreIds(), other.getLockedStoreIds())) {
				return false;
			}
			return true;
		}

		/**
		 * Lets a subclass refuse equality with this class, keeping equals symmetric.
		 */
		protected boolean canEqual(final Object other) {
			return other instanceof DatastoreSchemaTransactionManager.StoreStatus;
		}

		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			result = result * PRIME + Arrays.hashCode(this.getWritableStoreIds());
			result = result * PRIME + Arrays.hashCode(this.getCommittedStoreIds());
			result = result * PRIME + Arrays.hashCode(this.getLockedStoreIds());
			return result;
		}

		/**
		 * The arrays are kept as given, not copied; equals and hashCode compare their contents.
		 */
		public StoreStatus(final int[] writableStoreIds, final int[] committedStoreIds, final int[] lockedStoreIds) {
			this.writableStoreIds = writableStoreIds;
			this.committedStoreIds = committedStoreIds;
			this.lockedStoreIds = lockedStoreIds;
		}

		private final int[] writableStoreIds;
		private final int[] committedStoreIds;
		private final int[] lockedStoreIds;

		public int[] getWritableStoreIds() {
			return this.writableStoreIds;
		}

		public int[] getCommittedStoreIds() {
			return this.committedStoreIds;
		}

		public int[] getLockedStoreIds() {
			return this.lockedStoreIds;
		}
	}

	@Override
	public void updateWhere(int storeId, ICompiledQuery query, ITransactionManager.IUpdateWhereProcedure updateWhereProcedure, int[] dependantStoresIds) {
		this.datastoreSchema.updateWhere(storeId, query, updateWhereProcedure, dependantStoresIds);
	}

	@Override
	public void registerCommitTimeUpdateWhereTrigger(
			final String triggerName,
			final int priority,
			final ISelection selection,
			final ICondition condition,
			final ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) throws DatastoreTransactionException {
		datastoreSchema.registerCommitTimeUpdateWhereTrigger(triggerName, priority, selection, condition, updateWhereProcedure);
	}

	@Override
	public void registerInsertionTimeUpdateWhereTrigger(
			final String triggerName,
			final int priority,
			final ISelection selection,
			final ICondition baseStoreCondition,
			final ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) throws DatastoreTransactionException {
		datastoreSchema.registerInsertionTimeUpdateWhereTrigger(triggerName, priority, selection, baseStoreCondition, updateWhereProcedure);
	}

	@Override
	public void unregisterUpdateWhereTrigger(int storeId, String triggerName, boolean insertionTimeTrigger) throws DatastoreTransactionException {
		datastoreSchema.unregisterUpdateWhereTrigger(storeId, triggerName, insertionTimeTrigger);
	}

	@Override
	public void revertToVersion(IDatastoreSchemaVersion targetVersion) {
		datastoreSchema.revertToVersion(targetVersion);
	}

	/**
	 * Register a new {@link ITransactionListener}.
	 *
	 * @param listener the listener to register
	 * @throws IllegalArgumentException if that listener is already registered
	 */
	@Override
	public void addTransactionListener(@NonNull ITransactionListener listener) {
		// The set compares by identity, so two equal but distinct listeners can both be
		// registered.
		final boolean added = this.transactionListeners.add(listener);
		if (!added) {
			// Registering the same instance twice is rejected rather than ignored.
			throw new IllegalArgumentException("Listener already present: " + listener);
		}
	}

	/**
	 * Unregister an already registered {@link ITransactionListener}.
	 *
	 * @param listener the listener to unregister
	 * @throws IllegalArgumentException if that listener is not registered
	 */
	@Override
	public void removeTransactionListener(@NonNull ITransactionListener listener) throws IllegalArgumentException {
		final boolean removed = this.transactionListeners.remove(listener);
		if (!removed) {
			// Removing an unknown listener is rejected rather than ignored.
			throw new IllegalArgumentException("Listener not registered: " + listener);
		}
	}

	@Override
	public long createTransactionId() {
		// Ids start at 1, so 0 is never handed out here.
		return transactionIdGenerator.getAndIncrement();
	}

	@Override
	public long getStoreTransactionId(final int storeId) {
		// Valid only for ids up to the max store id known at construction; any higher id is
		// outside the array.
		return this.storesTransactionId[storeId];
	}

	@Override
	public void incrementStoreTransactionId(int storeId) {
		// Called once per writable store in startTransaction.
		this.storesTransactionId[storeId] += 1;
	}

	@Override
	public IMultiVersionDatastoreSchema getDatastoreSchema() {
		return this.datastoreSchema;
	}

	public void restoreListenersFrom(final DatastoreSchemaTransactionManager schemaTransactionManager) {
		// Unlike addTransactionListener, listeners already present are skipped without an
		// exception.
		this.transactionListeners.addAll(schemaTransactionManager.transactionListeners);
	}

}
