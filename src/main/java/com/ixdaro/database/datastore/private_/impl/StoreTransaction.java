package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IDatastoreTransactionContext;
import com.ixdaro.database.datastore.private_.IDroppedPartitionInformation;
import com.ixdaro.database.datastore.private_.IInsertionTimeUpdateWhereInfo;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IMultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IStoreTransaction;
import com.ixdaro.database.datastore.private_.arrays.DictionaryProxyReadableArray;
import com.ixdaro.database.datastore.private_.arrays.DictionaryProxyWritableBlock;
import com.ixdaro.database.datastore.private_.index.IMultiVersionUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.index.impl.AUniqueRecordIndexTransaction;
import com.ixdaro.database.datastore.private_.index.impl.RecordIndexUtil;
import com.ixdaro.database.datastore.private_.index.impl.UniqueIndexesPartitionFactory;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.query.impl.RecordFlattenerFactory;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.database.datastore.private_.record.flatten.IBeforeAddRecordFlattener;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
import com.ixdaro.database.datastore.private_.reference.impl.AConcreteReferenceBase;
import com.ixdaro.tech.chunks.internal.pool.impl.VallarelPools;
import com.ixdaro.tech.chunks.internal.pool.impl.VallarelThreadPool;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.concurrency.internal.pool.AResourcePool;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.IFactory;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.block.AppendOnlyByteRecordBlock;
import com.ixdaro.tech.records.internal.impl.WritableRecordBlockAcceptor;

import gnu.trove.TIntCollection;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.locks.Lock;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * Transaction of a {@link MultiVersionStore store}.
 */
public class StoreTransaction implements IStoreTransaction {

	private static final Logger logger = Logger.getLogger(StoreTransaction.class.getName());

	/** {@link StoreBase} from which the transaction was created. */
	protected final StoreBase previousBase;

	/**
	 * {@link StoreBase} in which the result of the transaction are stored.
	 */
	protected volatile StoreBase base;

	/**
	 * Whether the store has at least one registered {@link InsertionTimeUpdateWhereTrigger trigger}
	 */
	protected final boolean hasInsertionTimeUpdateWhere;

	/**
	 * Pool of {@link InsertionTimeUpdateWhereTrigger trigger} execution utilities.
	 */
	protected final InsertionTimeUpdateWhereTriggerExecutionPool insertionTimeTriggerExecutions;

	/** Context of the {@link DatastoreTransaction datastore transaction}. */
	protected final IDatastoreTransactionContext transactionContext;

	/**
	 * Stores, for each partition that was dropped in this transaction, the {@link TIntSet <i>fields</i>}
	 * (i.e. the field indexes) for each condition that justified the dropping of the partition.
	 */
	protected final Map<Integer, Set<TIntSet>> dropConditionFields;

	/** Stores ids of partitions that were empty and were dropped. */
	protected final Set<Integer> emptyPartitionsDropped;

	/** Lock guarding the creation and dropping of partitions. */
	protected final Lock partitionLock;

	/** {@link IPartition partitions} within the store. */
	protected MultiVersionStorePartition[] partitions;

	/**
	 * Information of the {@link IPartition partitions} that were dropped in the context
	 * of the {@link StoreTransaction transaction}.
	 */
	protected final Map<Integer, IDroppedPartitionInformation> droppedPartitionInfoById;

	/** {@link IPartition partitions} awaiting to be hard dropped (freeing off heap pages). */
	protected final List<IMultiVersionStorePartition> partitionsToHardDrop;

	/**
	 * Actions to be carried out during a rollback, e.g. cleanup empty partitions
	 * that were added during a transaction.
	 */
	protected final List<Runnable> rollbackActions;

	/** Number of {@link IPartition partitions} in the store. */
	protected int partitionCount;

	/** Identifier of the partition in the store with the highest id. */
	protected int maxPartitionId;

	/** Whether the transaction has removed records. */
	protected boolean hasRemovedRecords = false;

	public StoreTransaction(
			final StoreBase base,
			final IDatastoreTransactionContext transactionContext,
			final Lock partitionLock) {
		this.dropConditionFields = new HashMap<>();
		this.emptyPartitionsDropped = new HashSet<>();
		this.droppedPartitionInfoById = new HashMap<>();
		this.partitionsToHardDrop = new LinkedList<>();
		this.rollbackActions = new LinkedList<>();
		previousBase = base;
		this.base = base;
		this.hasInsertionTimeUpdateWhere = !base.getInsertionTimeUpdateWhereTriggers().isEmpty();
		// The pool exists only when the store has triggers, so applyTriggers must only be reached
		// when hasInsertionTimeUpdateWhere is true.
		this.insertionTimeTriggerExecutions = hasInsertionTimeUpdateWhere ?
				new InsertionTimeUpdateWhereTriggerExecutionPool(Integer.MAX_VALUE) :
				null;
		this.transactionContext = transactionContext;
		this.partitionLock = partitionLock;

		// The transaction works on a copy of the base's array. Creations and drops only reach the
		// base when updateBase publishes them at commit.
		partitions = Arrays.copyOf(base.partitions, base.partitions.length);
		maxPartitionId = base.getMaxPartitionId();
		// The array may hold null gaps and may be longer than maxPartitionId + 1, so only non-null
		// slots up to maxPartitionId are counted.
		partitionCount = Math.toIntExact(
				IntStream.rangeClosed(0, maxPartitionId)
						.mapToObj(p -> partitions[p])
						.filter(Objects::nonNull)
						.count());
	}

	@Override
	public IStoreMetadata getMetadata() {
		return base.getMetadata();
	}

	@Override
	public Lock getPartitionLock() {
		return partitionLock;
	}

	@Override
	public boolean isEmpty() {
		// Always false.
		return false;
	}

	public void doForEachPartition(final StoreBase.IPartitionAction action) {
		final CompletionSync sync = new CompletionSync();
		submitForEachPartition(sync, action);
		sync.invoke();
	}

	protected void submitForEachPartition(CountedCompleter<?> sync, StoreBase.IPartitionAction action) {
		final int maxPartitionId = this.maxPartitionId;
		// maxPartitionId is read once, so partitions created while tasks are being submitted are
		// not visited.
		for (int p = 0; p <= maxPartitionId; p++) {
			final MultiVersionStorePartition partition = partitions[p];
			if (partition != null) {
				final CancellableCountedCompleter<Void> task =
						new CancellableCountedCompleter<Void>(sync) {
							private static final long serialVersionUID = 1L;

							@Override
							protected void computeSafely() {
								action.run(this, partition);
							}
						};
				// The pending count is raised before each submission, so sync cannot complete
				// while tasks are still being submitted.
				sync.addToPendingCount(1);
				VallarelThreadPool.submitOrFork(partition.getMixedWorkloadPool().getTransactionPool(), task);
			}
		}
	}

	@Override
	public void asyncPrepareCommit(final CountedCompleter<?> sync, final IEpoch epoch) {
		// Order matters. Partitions are hard dropped while droppedPartitionInfoById still names
		// them, and only then is that bookkeeping cleared. After this, rollback no longer restores
		// their dictionaries or removes partitions created in this transaction.
		hardDropPartitions();
		clearPartitionContext();
		dropEmptyPartitions();
		final CancellableCountedCompleter<Void> task =
				new CancellableCountedCompleter<Void>(sync) {

					private static final long serialVersionUID = 600L;

					@Override
					protected void computeSafely() {
						// The per-partition commits run inside this task on the common pool, and
						// this task blocks until every partition has committed.
						final CompletionSync commitSync = new CompletionSync();
						submitForEachPartition(commitSync,
								new MultiVersionStore.CommitPartitionAction(epoch));
						commitSync.invoke();
					}

				};
		// The pending count is raised before submitting, so the caller's sync cannot complete
		// before the task has run.
		sync.addToPendingCount(1);
		VallarelThreadPool.submitOrFork(VallarelPools.commonPool(), task);
	}

	private void hardDropPartitions() {
		// Only partitions still recorded as dropped are freed. Entries in partitionsToHardDrop
		// without dropped information are just discarded by clearPartitionContext.
		partitionsToHardDrop.stream().filter(partition ->
			this.droppedPartitionInfoById.containsKey(partition.getPartitionId()))
				.forEach(p -> {
					p.unsetTransactionContext();
					p.drop();
				});
	}

	private void clearPartitionContext() {
		partitionsToHardDrop.clear();
		this.droppedPartitionInfoById.clear();
		this.rollbackActions.clear();
	}

	private void dropEmptyPartitions() {
		// Partitions can only become empty through removals, so without any removal the scan over
		// all partitions is skipped.
		if (!this.hasRemovedRecords) {
			return;
		}
		this.doForEachPartition((sync, partition) -> {
			if (partitionCanBeDropped(partition)) {
				final int partitionId = partition.getPartitionId();
				// The empty condition map records an empty field set as the reason for the drop.
				// Each call locks the partitions itself, even though it runs from a parallel
				// per-partition task.
				this.dropPartition(partitionId, QIntIntHashMap.EMPTY_MAP);
			}
		});
		this.hardDropPartitions();
		// This must run before the context is cleared, because the ids are read from
		// droppedPartitionInfoById.
		this.emptyPartitionsDropped.addAll(this.droppedPartitionInfoById.keySet());
		this.clearPartitionContext();
	}

	private static boolean partitionCanBeDropped(final IMultiVersionStorePartition partition) {
		final Optional<IMultiVersionUniqueRecordIndex> optionalKeyIndex =
				partition.getContent().getKeyIndex();
		// When a key index transaction exists, its mapping size decides: zero mapped keys means
		// the partition is empty.
		if (optionalKeyIndex.isPresent()) {
			final AUniqueRecordIndexTransaction<?> keyIndexTransaction =
					(AUniqueRecordIndexTransaction<?>) optionalKeyIndex.get().getTransaction();
			if (keyIndexTransaction != null) {
				return keyIndexTransaction.getMappingTransaction().size() == 0;
			}
		}

		// Without a key index, the partition is empty when its transaction holds no live records.
		// Without a transaction, the partition is never considered empty.
		final IStorePartitionTransaction partitionTransaction = partition.getTransaction();
		if (partitionTransaction != null) {
			return !partitionTransaction.getRecords().hasAliveRecords();
		}
		// Consider the partition still active
		return false;
	}

	@Override
	public void prepareCommit(final IEpoch epoch) {
		final CompletionSync sync = new CompletionSync();
		asyncPrepareCommit(sync, epoch);
		sync.invoke();
	}

	@Override
	public void commit(IEpoch epoch) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Committing epoch " + epoch + " in store "
					+ getMetadata().getName() + ".");
		}
		updateBase();
	}

	/**
	 * Updates the current {@link StoreBase}.
	 */
	protected void updateBase() {
		// Publishes the transaction's array and maximum id into the base. partitionCount is not
		// published.
		base.partitions = partitions;
		base.maxPartitionId = maxPartitionId;
	}

	@Override
	public void asyncCommit(final CountedCompleter<?> sync, final IEpoch epoch) {
		// Runs synchronously and never touches sync.
		commit(epoch);
	}

	@Override
	public void rollback() {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Rollback in store " + this.getMetadata().getName());
		}
		final UniqueIndexesPartitionFactory uniqueIndexesFactory = base.getStoreInternals().getUniqueIndexesFactory();
		// Dictionaries cleared from the cache when partitions were dropped are put back first,
		// keyed by unique index position and partition id.
		for (final Map.Entry<Integer, IDroppedPartitionInformation> e : droppedPartitionInfoById.entrySet()) {
			final int partitionId = e.getKey();
			e.getValue().getDictionaries()
					.forEach((indexPosition, dictionary) ->
							uniqueIndexesFactory.setDictionaryFactoryCache(indexPosition, partitionId, dictionary));
		}
		// Every partition worker is stopped before any partition is rolled back, because the two
		// passes run one after the other.
		doForEachPartition((__, p) -> p.stopWorker());
		doForEachPartition((__, p) -> p.rollback());
		// These actions drop the partitions created by this transaction, after the partitions
		// themselves have been rolled back.
		this.rollbackActions.forEach(Runnable::run);
		this.droppedPartitionInfoById.clear();
		this.partitionsToHardDrop.clear();
		dropConditionFields.clear();
	}

	@Override
	public void asyncRollback(final CountedCompleter<?> sync) {
		rollback();
	}

	@Override
	public int getMaxPartitionId() {
		return maxPartitionId;
	}

	@Override
	public int getMaxPartitionIdInTransaction() {
		return Math.max(maxPartitionId, getMaxDroppedPartitionId());
	}

	private int getMaxDroppedPartitionId() {
		// Dropped partitions are no longer counted in maxPartitionId, so their ids are added back
		// here. The value is -1 when nothing was dropped.
		return droppedPartitionInfoById.isEmpty()
				? -1
				: Collections.max(droppedPartitionInfoById.keySet());
	}

	@Override
	public int getPartitionCount() {
		return partitionCount;
	}

	@Override
	public List<? extends IReferenceMetadata> getReferences() {
		return base.getMetadata().getReferencesMetadata();
	}

	@Override
	public StorePartitionTransaction getPartition(final int partitionId) {
		final MultiVersionStorePartition partition = getMultiVersionPartition(partitionId);
		// Returns null for a missing partition. Only the transaction is created, never the
		// partition.
		return partition != null ? partition.getOrCreateTransaction() : null;
	}

	@Override
	public IStorePartitionVersion getPartitionWithoutCreatingTransaction(int partitionId) {
		final MultiVersionStorePartition partition = getMultiVersionPartition(partitionId);
		return partition == null ? null : partition.getMostRecentVersion();
	}

	/**
	 * @param recordReader Record whose {@link IPartition partition} will be returned.
	 * @return Transaction of the partition of {@link StoreTransaction this} the record belongs to,
	 * 	creating the partition if needed.
	 */
	protected IStorePartitionTransaction getOrCreatePartition(final IRecordReader recordReader) {
		final int partitionId = getMetadata().getPartitioning().getPartitionId(recordReader);
		return getOrCreatePartition(partitionId).getOrCreateTransaction();
	}

	/**
	 * Returns the {@link IPartition partition} with id {@code partitionId}. It creates the partition
	 * if it did not exist yet.
	 *
	 * @param partitionId Id of the {@link IPartition partition} to return
	 * @return The partition with id {@code partitionId}
	 */
	protected MultiVersionStorePartition getOrCreatePartition(final int partitionId) {
		final MultiVersionStorePartition partition = getMultiVersionPartition(partitionId);
		if (partition == null) {
			final PartitionProvider provider = new PartitionProvider(partitionId, transactionContext);
			try {
				// managedBlock lets the fork-join pool compensate while this thread waits for
				// partitionLock.
				ForkJoinPool.managedBlock(provider);
				return provider.getPartition();
			} catch (InterruptedException e) {
				throw new IxdaRoRuntimeException(
						"There was an interruption during the allocation of partition " + partitionId,
						e);
			}
		} else {
			return partition;
		}
	}

	@Override
	public void flushStore(CountedCompleter<?> completer) {
		submitForEachPartition(completer, MultiVersionStore.FLUSH_PARTITION_ACTION_NON_BLOCKING);
	}

	@Override
	public void submitRecord(final IRecordReader recordReader) {
		getOrCreatePartition(recordReader).submitRecord(recordReader);
	}

	/**
	 * Apply the relevant {@link InsertionTimeUpdateWhereTrigger triggers}, then submits the given
	 * records to this store's transaction.
	 *
	 * @param records the records on which to apply the triggers then submit
	 * @see #submitRecord(IRecordReader)
	 */
	@Override
	public void applyInsertionTimeTriggersThenSubmit(final IRecordBlock<? extends IRecordReader> records) {

		// Without triggers, the records are submitted as they are, with no copy.
		final IRecordBlock<? extends IRecordReader> toAdds = hasInsertionTimeUpdateWhere ? applyTriggers(records) : records;

		//add the resulting values
		for (IRecordReader recordReader : toAdds) {
			this.submitRecord(recordReader);
		}
	}

	/**
	 * @param records the records on which to apply the {@link InsertionTimeUpdateWhereExecution}
	 * @return the input records, after applying the {@link InsertionTimeUpdateWhereExecution}
	 */
	protected IRecordBlock<? extends IRecordReader> applyTriggers(IRecordBlock<? extends IRecordReader> records) {
		final List<InsertionTimeUpdateWhereExecution> insertionTimeTriggers = insertionTimeTriggerExecutions.acquire();
		//the triggers work better with writable blocks
		IWritableRecordBlock<? extends IRecordReader> block;
		// A writable block is changed in place, so the caller's records carry the triggers'
		// updates.
		if (records instanceof IWritableRecordBlock) {
			block = (IWritableRecordBlock<? extends IRecordReader>) records;
		} else {
			// Other blocks are copied once into an append-only block of the same format, so
			// triggers can write their updates into it.
			final IWritableRecordBlock<?> writableBlock = new AppendOnlyByteRecordBlock(records.size(), records.getRecordFormat());
			final IRecordAcceptor acceptor = new WritableRecordBlockAcceptor(writableBlock, 0);
			for (IRecordReader recordReader : records) {
				acceptor.transferStarted(0);
				recordReader.transfer(acceptor);
				acceptor.transferComplete();
			}
			block = writableBlock;
		}

		//apply each triggers
		for (InsertionTimeUpdateWhereExecution trigger : insertionTimeTriggers) {
			trigger.applyTrigger(block);
		}
		// Each executions list is taken by one insertion at a time and returned here for reuse.
		insertionTimeTriggerExecutions.release(insertionTimeTriggers);
		return block;
	}

	@Override
	public boolean submitRecordNonBlocking(IRecordReader recordReader) {
		return getOrCreatePartition(recordReader).submitRecordNonBlocking(recordReader);
	}

	@Override
	public void submitDeletion(IRecordReader key) {
		IPartitioning partitioning = getMetadata().getPartitioning();
		int partitionId = partitioning.getPartitionId(key);
		IMultiVersionStorePartition partition = getMultiVersionPartition(partitionId);
		// A key whose partition does not exist is handed to onRemoveUnknownKey instead of creating
		// the partition.
		if (partition == null) {
			int[] keyFields = getMetadata().getStoreFormat().getKeyFields();
			StorePartitionTransaction.onRemoveUnknownKey(
					this.base.storeInternals,
					RecordIndexUtil.createBuffer(key, keyFields),
					getMetadata(),
					partitionId,
					getDictionaryProvider());
		} else {
			partition.getOrCreateTransaction().submitDeletion(key);
		}
		// The flag is set even for unknown keys, which makes commit preparation scan for
		// partitions that became empty.
		this.hasRemovedRecords = true;
	}

	@Override
	public void submitDeleteWhere(final ICompiledQuery cq) {
		cq.getPartitionSelector()
				.getPartitionsToRunOn(getPartitionIds(), ICompiledQuery.WITHOUT_PARAMETER)
				.forEach(partitionId -> {
					// Selected partitions without a transaction have nothing to delete and are
					// skipped. This assumes every selected id has a partition.
					IStorePartitionTransaction t = getMultiVersionPartition(partitionId).getTransaction();
					if (null != t) {
						t.submitDeleteWhere(cq);
					}
					return true;
				});
		this.hasRemovedRecords = true;
	}

	@Override
	public void submitUpdateWhere(final UpdateWhereInfo updateWhereInfo) {
		// All transactions and their record counts are gathered before any update runs.
		final Collection<IPair<IStorePartitionTransaction, Integer>> transactionToSizes = new ArrayList<>();
		for (int partitionIndex = 0; partitionIndex <= this.maxPartitionId; partitionIndex++) {
			final IMultiVersionStorePartition partition = this.getMultiVersionPartition(partitionIndex);
			if (partition != null) {
				final IStorePartitionTransaction transaction = partition.getOrCreateTransaction();
				transactionToSizes.add(new Pair<>(transaction, transaction.getRecords().size()));
			}
		}

		// Each partition is updated over rows [0, size) as counted before the updates, so rows
		// added by the updates are not processed.
		for (final IPair<IStorePartitionTransaction, Integer> transactionToSize : transactionToSizes) {
			final int endRowRange = transactionToSize.getRight();
			transactionToSize
					.getLeft()
					.submitUpdateWhere(new StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo(updateWhereInfo, 0, endRowRange, null));
		}

	}

	@Override
	public void submitRevertToVersion(final IStoreVersion targetVersion) {
		// Loop over the union of current and target ids. Partitions that exist only in the target
		// are created, and partitions missing from the target receive a null version.
		final int upperMaxPartitionId = Math.max(maxPartitionId, targetVersion.getMaxPartitionId());
		for (int partitionId = 0; partitionId <= upperMaxPartitionId; partitionId++) {
			final IStorePartitionVersion targetPartitionVersion = targetVersion.getPartition(partitionId);

			final MultiVersionStorePartition currentMvPartition = getMultiVersionPartition(partitionId);
			if (currentMvPartition != null || targetPartitionVersion != null) {
				final MultiVersionStorePartition newMvPartition;
				if (currentMvPartition == null) {
					newMvPartition = getOrCreatePartition(partitionId);
					partitions[partitionId] = newMvPartition;
				} else {
					newMvPartition = currentMvPartition;
				}

				StorePartitionTransaction transaction =
						newMvPartition.getOrCreateTransaction();
				transaction.submitRevertToVersion(targetPartitionVersion);
			}
		}
	}

	/** An execution responsible for applying a given {@link InsertionTimeUpdateWhereTrigger trigger}. */
	protected class InsertionTimeUpdateWhereExecution {

		/** The condition of the trigger */
		private final ICompiledConditionInstance condition;
		/** The update procedure of the trigger */
		private final ITransactionManager.IUpdateWhereProcedure procedure;
		/** The flattener to create the "selection" record, for simplified trigger code */
		private final RecordFlattenerFactory factory;
		/** The flatteners for this trigger. Different flatteners are needed per partition */
		private final TIntObjectMap<IBeforeAddRecordFlattener> flattenersByPartitionId;
		/** Wrapper around an array of dictionaries, used to write values */
		private final DictionaryProxyWritableBlock dictWrapperForWriting;
		/** Wrapper around an array of dictionaries, used to read values */
		private final DictionaryProxyReadableArray dictWrapperForSelectedFields;

		/**
		 * @param triggerInfo Information of the {@link InsertionTimeUpdateWhereTrigger trigger}
		 */
		public InsertionTimeUpdateWhereExecution(
				final IInsertionTimeUpdateWhereInfo triggerInfo) {
			this.factory = triggerInfo.getFlattenerFactory();
			this.condition = triggerInfo.getCondition();
			this.procedure = triggerInfo.getUpdateWhereProcedure();
			this.flattenersByPartitionId = new TIntObjectHashMap<>();
			this.dictWrapperForSelectedFields = new DictionaryProxyReadableArray(triggerInfo.getReadDictionnaries());
			this.dictWrapperForWriting =
					new DictionaryProxyWritableBlock(
							triggerInfo.getWriteDictionnaries(),
							StoreTransaction.this.getMetadata().getStoreFormat().getRecordFormat());
		}

		/**
		 * @param partitionId Id of the {@link IPartition partition} to flatten
		 * @return Flattener for the partition with the specified id
		 */
		protected IBeforeAddRecordFlattener getOrCreateFlattener(final int partitionId) {
			if (flattenersByPartitionId.containsKey(partitionId)) {
				return flattenersByPartitionId.get(partitionId);
			} else {
				// The partition is created before its flattener, because a record may route to a
				// partition that does not exist yet.
				StoreTransaction.this.getOrCreatePartition(partitionId);
				final IBeforeAddRecordFlattener flattener =
						factory.create(
								StoreTransaction.this.transactionContext,
								StoreTransaction.this.getMetadata().getName(),
								partitionId);
				flattenersByPartitionId.put(partitionId, flattener);
				return flattener;
			}
		}

		/**
		 * Apply the {@link InsertionTimeUpdateWhereTrigger trigger}.
		 *
		 * @param records the records on which to apply the trigger
		 */
		public void applyTrigger(final IWritableRecordBlock<? extends IRecordReader> records) {
			dictWrapperForWriting.setBlock(records);

			// idx counts every record, matched or not, so setRow(idx) writes to the same row that
			// recordReader reads.
			int idx = 0;
			final IPartitioning partitioning = StoreTransaction.this.getMetadata().getPartitioning();

			for (IRecordReader recordReader : records) {
				if (condition.evaluate(recordReader)) {
					int partitionId = partitioning.getPartitionId(recordReader);
					final IRecordReader selectedRecord = getOrCreateFlattener(partitionId)
							.flatten(recordReader);
					dictWrapperForSelectedFields.setUnderlying(selectedRecord);
					procedure.execute(dictWrapperForSelectedFields, dictWrapperForWriting.setRow(idx));
				}
				idx++;
			}
			// Reset the reference to be sure.
			dictWrapperForWriting.setBlock(null);
			dictWrapperForSelectedFields.setUnderlying(null);
		}
	}

	/**
	 * Pool responsible for holding several sets of {@link InsertionTimeUpdateWhereExecution}, as we may
	 * be running several insertions. Each set does only contains 1 execution per
	 * {@link InsertionTimeUpdateWhereTrigger trigger}.
	 */
	protected class InsertionTimeUpdateWhereTriggerExecutionPool extends AResourcePool<List<InsertionTimeUpdateWhereExecution>> {

		public InsertionTimeUpdateWhereTriggerExecutionPool(final int targetSize) {
			// Each created list holds one execution per trigger registered on the base.
			super(targetSize, new IFactory<List<InsertionTimeUpdateWhereExecution>>() {

				@Override
				public List<InsertionTimeUpdateWhereExecution> create(final Object... args) {
					final List<InsertionTimeUpdateWhereExecution> insertionTimeTriggers = new ArrayList<>();
					for (final IInsertionTimeUpdateWhereInfo triggerInfo : StoreTransaction.this.base
							.getInsertionTimeUpdateWhereTriggers()) {
						insertionTimeTriggers.add(new InsertionTimeUpdateWhereExecution(triggerInfo));
					}
					return insertionTimeTriggers;
				}

				@Override
				public long getInstantiationCount() {
					// Instantiation counting is not supported by this pool.
					throw new UnsupportedOperationException();
				}
			});
		}

		@Override
		public void discard(List<InsertionTimeUpdateWhereExecution> resource) {
			//nothing to do
		}
	}

	@Override
	public IDictionaryProvider getDictionaryProvider() {
		//This assume that the dictionaries in used in base aren't either
		//resized or replaced by the transaction.
		return base.getDictionaryProvider();
	}

	@Override
	public MultiVersionStorePartition getMultiVersionPartition(final int partitionId) {
		// Ids past the end of the array mean the partition does not exist, so null is returned
		// rather than an exception.
		if(partitionId >= partitions.length) {
			return null;
		}
		return partitions[partitionId];
	}

	/**
	 * Creates an {@link IPartition partition}.
	 *
	 * @param partitionId Id of the partition to create within the store
	 * @param context Context of the {@link DatastoreTransaction} this {@link StoreTransaction transactions}
	 * 	is part of
	 *
	 * @return The created {@link IPartition partition}
	 */
	protected MultiVersionStorePartition createPartition(
			final int partitionId,
			final IDatastoreTransactionContext context) {
		final boolean supportInitialTransaction =
				context.getStore(getMetadata().getId()).isInitialTransactionPossible();
		final MultiVersionStorePartition partition =
				MultiVersionStorePartition.create(
						new StorePartitionBase(
								this.base.getMetadata(),
								this.base.getStoreInternals(),
								partitionId,
								supportInitialTransaction,
								this.base.getPoolFactory().create(partitionId)),
						context);
		this.rollbackActions.add(() -> {
			this.dropPartition(partition);
			partition.drop();
		});
		return partition;
	}

	/** Managed blocker responsible for getting an existing {@link IPartition partition}, or creating it. */
	protected class PartitionProvider implements ForkJoinPool.ManagedBlocker {

		/** Id of the wanted partition */
		private final int partitionId;
		/** Retrieved partition */
		private MultiVersionStorePartition partition;

		private final IDatastoreTransactionContext context;

		/**
		 * @param partitionId Id of the wanted partition
		 * @param context Context used to create the partition if needed
		 */
		protected PartitionProvider(
				final int partitionId, final IDatastoreTransactionContext context) {
			this.partitionId = partitionId;
			this.partition = getMultiVersionPartition(partitionId);
			this.context = context;
		}

		@Override
		public boolean block() {
			// Check again under partitionLock, because the fast check in the constructor and in
			// isReleasable runs without the lock.
			if (!isReleasable()) {
				partitionLock.lock();
				try {
					MultiVersionStorePartition[] mvPartitions = StoreTransaction.this.partitions;
					mvPartitions = ensurePartitionsCapacity(mvPartitions, partitionId);
					this.partition = mvPartitions[partitionId];

					if (partition == null) {
						this.partition = createPartition(partitionId, context);
						mvPartitions[partitionId] = partition;
						partitionCount++;
						maxPartitionId = Math.max(maxPartitionId, partitionId);
					}
					// The new partition is stored in the possibly grown array before that array
					// replaces the transaction's array, so readers never see a larger array that
					// lacks the partition.
					StoreTransaction.this.partitions = mvPartitions;

				} finally {
					partitionLock.unlock();
				}
			}
			return true;
		}

		@Override
		public boolean isReleasable() {
			// Has a side effect: it caches the partition as soon as it is found, so block() and
			// getPartition() see it.
			return partition != null || (this.partition = getMultiVersionPartition(partitionId)) != null;
		}

		/**
		 * @return The partition of the store with id {@link #partitionId}.
		 */
		protected MultiVersionStorePartition getPartition() {
			return partition;
		}
	}

	/**
	 * Ensures the partitions array can contain the specified partitionId.
	 *
	 * @param partitions the current partitions array
	 * @param partitionId the partition id the array must be able to hold
	 * @return the partitions array with enough capacity for the required {@code partitionId}
	 */
	public static MultiVersionStorePartition[] ensurePartitionsCapacity(
			MultiVersionStorePartition[] partitions,
			final int partitionId) {
		// The array is only grown, never shrunk, and grows to the next power of two that can hold
		// partitionId + 1. For partitionId 5 the need is 6, highestOneBit gives 4, so the length
		// becomes 8. For partitionId 7 the need is 8, which is already a power of two, so the
		// length stays 8. When the array is grown, a new copy is returned, so callers must keep
		// the returned array.
		if (partitionId >= partitions.length) {
			final int hob = Integer.highestOneBit(partitionId + 1);
			// if (partitionId + 1) is a power of 2, use the result of highestOneBit(), otherwise, use
			// a power 2 bigger than (partitionId + 1)
			final int requiredLength = (hob == partitionId + 1) ? hob : (hob << 1);
			partitions = Arrays.copyOf(partitions, requiredLength);
		}
		return partitions;
	}

	@Override
	public void dropPartitions(final TIntCollection partitionsToDrop, final TIntIntMap valuesByField) {
		final TIntSet fields = valuesByField.keySet();
		partitionsToDrop.forEach(partitionId -> {
			this.dropPartition(partitionId, valuesByField);
			// The same field set is shared by every partition in the call, and it is recorded even
			// when a partition no longer exists.
			dropConditionFields.computeIfAbsent(partitionId, k -> new HashSet<>()).add(fields);
			return true;
		});
	}

	/** Drops a partition, blocking until the required locks are acquired. */
	protected void dropPartition(final int partitionId, final TIntIntMap valuesByField) {
		// Drops are only allowed while the transaction still works on the StoreBase it was created
		// from.
		if (previousBase != base) {
			throw new UnsupportedOperationException();
		}
		final IMultiVersionStorePartition partition = getMultiVersionPartition(partitionId);
		if (partition == null) {
			// No such partition
			return;
		}
		final PartitionDropper dropper = new PartitionDropper(partition, valuesByField);
		try {
			ForkJoinPool.managedBlock(dropper);
		} catch (InterruptedException e) {
			throw new IxdaRoRuntimeException(
					"There was an interruption during the drop of partition " + partitionId,
					e);
		}
	}

	/**
	 * Drops the supplied partition: rolls it back, clears the cached dictionaries of its unique
	 * indexes that no other store references, and removes it from this transaction's partitions.
	 *
	 * @param partition {@link IMultiVersionStorePartition Partition} to drop
	 * @return A {@link IDroppedPartitionInformation} storing useful information about the dropped partition.
	 */
	@Override
	public IDroppedPartitionInformation dropPartition(final IMultiVersionStorePartition partition) {
		final int partitionId = partition.getPartitionId();
		UniqueIndexesPartitionFactory uniqueIndexesFactory = base.getStoreInternals().getUniqueIndexesFactory();
		final int numIndexes = uniqueIndexesFactory.size();
		final Set<Integer> uniqueIndexesWithIncomingReference = getUniqueIndexesWithIncomingReference(
				partitionId);
		final Map<Integer, IWritableDictionary<?>> dictionaries = new HashMap<>(numIndexes);
		for (int indexPosition = 0; indexPosition < numIndexes; indexPosition++) {
			final IWritableDictionary<?> dictionary = uniqueIndexesFactory.getDictionaryFactoryCache(
					indexPosition,
					partitionId);
			if (null != dictionary) {
				dictionaries.put(indexPosition, dictionary);
			}

			// The cached dictionary is left in place when a reference from another store still
			// targets this partition and index. It is still recorded above, so rollback can put it
			// back.
			if (!uniqueIndexesWithIncomingReference.contains(indexPosition)) {
				// clear cached dictionary factory for partitionId
				uniqueIndexesFactory.clearDictionaryFactoryCache(
						indexPosition,
						partitionId);
			}
		}

		// The partition is rolled back before its information is built. It stays alive in
		// partitionsToHardDrop until commit preparation or rollback.
		partition.rollback();
		final IDroppedPartitionInformation info = new DroppedPartitionInformation(partition, dictionaries);

		this.partitions[partitionId] = null;
		this.partitionsToHardDrop.add(partition);
		partitionCount--;
		// The maximum is recomputed from the array, because the dropped partition may have been
		// the one with the highest id.
		maxPartitionId = StoreBase.computeMaxPartitionId(this.partitions);

		return info;
	}

	@Override
	public TIntObjectMap<IPair<List<int[]>, IMultiVersionStorePartition>> getDroppedPartitions() {
		final TIntObjectMap<IPair<List<int[]>, IMultiVersionStorePartition>> dropped =
				new TIntObjectHashMap<>();
		for (IDroppedPartitionInformation info : this.droppedPartitionInfoById.values()) {
			final List<int[]> conditions = new ArrayList<>();
			// Each recorded field set becomes one int[], one for each condition that dropped the
			// partition.
			for (TIntSet fields : info.getDropConditionFields()) {
				conditions.add(fields.toArray());
			}
			dropped.put(info.getPartitionId(), new Pair<>(conditions, info.getPartition()));
		}
		return dropped;
	}

	/** Drops a partition once the partition locks of this store and of its referencing stores are held. */
	protected class PartitionDropper implements ForkJoinPool.ManagedBlocker {

		private final int partitionId;
		private final IMultiVersionStorePartition mvPartition;
		private final TIntSet dropConditionFields;

		/**
		 * @param mvPartition partition to drop
		 * @param valuesByField values of the condition that justified the drop, by field
		 */
		public PartitionDropper(
				final IMultiVersionStorePartition mvPartition,
				final TIntIntMap valuesByField) {
			this.partitionId = mvPartition.getPartitionId();
			this.mvPartition = mvPartition;
			this.dropConditionFields = valuesByField.keySet();
		}

		@Override
		public boolean block() {
			if (!isReleasable()) {

				final List<IMultiVersionStore> storesToLock =
						transactionContext.getReferencingStores(getMetadata().getName());
				final Lock[] storePartitionLocks =
						Stream.concat(
								storesToLock.stream().map(IMultiVersionStore::getPartitionLock),
								Stream.of(StoreTransaction.this.getPartitionLock()))
								.toArray(Lock[]::new);
				// Locks are taken in a fixed order, referencing stores first and this store last,
				// and released in reverse order. Every dropper follows the same order.
				for (final Lock storePartitionLock : storePartitionLocks) {
					storePartitionLock.lock();
				}
				try {
					// Check again under the locks, because another dropper may have dropped or
					// replaced this partition while this one was waiting. Dropping it twice would
					// decrement partitionCount twice and add it to the hard-drop list twice.
					if (isReleasable()) {
						return true;
					}

					// dropPartition nulls the slot in partitions, so isReleasable is true
					// afterwards. This entry is the only thing that keeps the partition for
					// hardDropPartitions and for dictionary restoration on rollback.
					final IDroppedPartitionInformation info = dropPartition(mvPartition);
					info.getDropConditionFields().add(dropConditionFields);
					// If an entry already exists for this id, the first dropped partition and its
					// dictionaries are kept.
					droppedPartitionInfoById.putIfAbsent(partitionId, info);
				} finally {
					for (int i = storePartitionLocks.length - 1; i >= 0; i--) {
						storePartitionLocks[i].unlock();
					}
				}
			}
			return true;
		}

		@Override
		public boolean isReleasable() {
			// The drop is complete once the slot no longer holds this exact partition object,
			// whether it was nulled or replaced.
			return mvPartition != partitions[partitionId];
		}
	}

	/**
	 * @param partitionId Id of the partition
	 * @return Ids of the {@link IUniqueRecordIndex unique indices} of {@link IPartition partition} with
	 * 	id {@code partitionId} that should not be cleared because other partitions hold references to
	 * 	them
	 */
	protected Set<Integer> getUniqueIndexesWithIncomingReference(final int partitionId) {
		final String targetName = getMetadata().getName();
		// Partitions are read without creating transactions. The result holds index positions in
		// this store that some reference still targets for this partition.
		return getIncomingStoreStream()
				.flatMap(store ->
						transactionContext.getPartitionsWithoutCreatingTransactions(store.getMetadata().getName()).stream())
				.flatMap(partition -> IntStream.range(0, partition.getReferenceCount()).mapToObj(partition::getConcreteReference))
				.filter(reference ->
						reference.getMetadata().getTargetStoreName().equals(targetName)
								&& reference.getTargetPartitionId() == partitionId)
				.map(IConcreteReference::getMetadata)
				.map(AConcreteReferenceBase::findIndexPositionInTargetStore)
				.collect(Collectors.toSet());
	}

	@Override
	public Collection<IMultiVersionConcreteReference> getIncomingReferences() {
		final String targetName = getMetadata().getName();

		// Unlike the method above, this creates a transaction on each referencing store.
		return getIncomingStoreStream()
				.map(IMultiVersionStore::getOrCreateTransaction)
				.flatMap(ownerStore -> {
					return IntStream.rangeClosed(0, ownerStore.getMaxPartitionId())
							.mapToObj(ownerStore::getMultiVersionPartition)
							.filter(Objects::nonNull);
				})
				.flatMap(partition -> partition.getConcreteReferences().stream())
				.filter(reference ->
						Objects.equals(
								reference.getMetadata().getTargetStoreName(),
								targetName)).collect((Collectors.toList()));
	}

	protected Stream<IMultiVersionStore> getIncomingStoreStream() {
		final String targetName = getMetadata().getName();
		final Predicate<IMultiVersionStore> isIncomingStore = store ->
				store.getMetadata().getReferencesMetadata()
						.stream().anyMatch(ref -> ref.getTargetStoreName().equals(targetName));
		// Store ids are scanned inclusively up to the maximum, and null gaps are skipped. A store
		// that references itself is included.
		return IntStream.rangeClosed(0, transactionContext.getMaxStoreId())
				.mapToObj(transactionContext::getStore)
				.filter(Objects::nonNull)
				.filter(isIncomingStore);
	}


	protected static class DroppedPartitionInformation implements IDroppedPartitionInformation {

		private final IMultiVersionStorePartition partition;
		private final Collection<TIntSet> dropConditionFields;
		private Map<Integer, IWritableDictionary<?>> droppedDictionaries;

		public DroppedPartitionInformation(@NonNull IMultiVersionStorePartition partition, @NonNull Map<Integer, IWritableDictionary<?>> dictionaries) {
			this.dropConditionFields = new ArrayList<>();
			this.partition = partition;
			// The dictionaries are exposed read-only, while the list of condition fields stays
			// mutable for PartitionDropper to append to.
			this.droppedDictionaries = Collections.unmodifiableMap(dictionaries);
		}

		@Override
		public IMultiVersionStorePartition getPartition() {
			return partition;
		}

		@Override
		public Collection<TIntSet> getDropConditionFields() {
			return dropConditionFields;
		}

		@Override
		public Map<Integer, IWritableDictionary<?>> getDictionaries() {
			return droppedDictionaries;
		}
	}
}
