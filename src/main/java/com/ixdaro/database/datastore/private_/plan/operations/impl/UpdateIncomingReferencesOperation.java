package com.ixdaro.database.datastore.private_.plan.operations.impl;

import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IMultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.IStoreTransaction;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.plan.impl.APartitionUpdateConsumer;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceTransaction;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.chunks.internal.pool.impl.VallarelThreadPool;
import com.ixdaro.tech.concurrency.internal.timing.impl.StopWatch;
import com.ixdaro.tech.concurrency.internal.util.AAsyncConsumer;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;

/**
 * {@link ATransactionOperation} that propagates the updates of the partitions of the top transaction of
 * {@link #store} to the owner partitions of the references pointing to them.
 */
public class UpdateIncomingReferencesOperation extends ATransactionOperation {

	/** The name of this operation. */
	public static final String TIMER_PERFORM = "incr-incomingrefupdate";

	static {
		// Runs once at class initialization. It registers this timer name under the
		// "schema-commit" parent.
		StopWatch.get().setChild(TIMER_PERFORM, "schema-commit");
	}

	/** {@link IDirectedMultiGraph Directed graph} of {@link IMultiVersionStore}. */
	protected final IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> storeGraph;

	/**
	 * Constructor.
	 *
	 * @param storeGraph the graph of {@link IMultiVersionStore}
	 * @param store      the {@link IMultiVersionStore} whose incoming references are updated
	 */
	public UpdateIncomingReferencesOperation(
			final IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> storeGraph,
			final IMultiVersionStore store
	) {
		super(TIMER_PERFORM, store);
		this.storeGraph = storeGraph;
	}

	@Override
	public void doPerformAsync(final CountedCompleter<?> sync, final IDatastoreSchemaVersion previousVersion) {
		final IStoreTransaction storeTx = this.store.getTransaction();

		// With no transaction on this store there is nothing to propagate. It returns before any
		// pending count is added to sync.
		if (null == storeTx) {
			return;
		}

		final Map<String, Collection<IReferenceMetadata>> edgeTo =
				this.storeGraph.getEdgesTo(this.store.getMetadata().getName());
		// No reference points at this store, so no owner partition can be impacted.
		if (edgeTo.isEmpty()) {
			return;
		}

		final TIntObjectMap<IPair<List<int[]>, IMultiVersionStorePartition>> droppedPartitions = storeTx
				.getDroppedPartitions();
		final TLongObjectMap<Consumer> consumers = new TLongObjectHashMap<>();
		final TaskCreationCompleter<Consumer> taskCreationCompleter = new TaskCreationCompleter<>(sync);

		try {
			Collection<IMultiVersionConcreteReference> incomingReferences = null;
			// The bound is inclusive. Ids with no partition in the transaction are still visited,
			// because a dropped partition has to be handled.
			for (int partitionId = 0; partitionId <= storeTx.getMaxPartitionIdInTransaction(); partitionId++) {
				final IMultiVersionStorePartition partition = storeTx.getMultiVersionPartition(partitionId);
				if (!shouldIgnorePartition(partitionId, partition, droppedPartitions)) {
					// Fetched only once a partition that needs work is found, then reused for
					// every later partition.
					if (null == incomingReferences) {
						incomingReferences = storeTx.getIncomingReferences();
					}
					for (final IMultiVersionConcreteReference incomingReference : incomingReferences) {
						// Each reference targets a single partition. Only the references into the
						// current partition are handled here.
						if (incomingReference.getTargetPartitionId() != partitionId) {
							continue;
						}

						final IConcreteReferenceTransaction referenceTransaction =
								incomingReference.getOrCreateTransaction();
						final IStorePartitionTransaction ownerTransaction =
								this.store.getTransactionContext()
										.getStore(referenceTransaction.getMetadata().getOwnerStoreName())
										.getOrCreateTransaction()
										.getPartition(referenceTransaction.getOwnerPartitionId());
						// Shared per owner partition, so several references into the same owner
						// partition feed one consumer. Its pending count goes on sync, not on
						// taskCreationCompleter.
						final Consumer impactConsumer = getOrCreateConsumer(consumers, sync, ownerTransaction);
						final IMultiVersionStorePartition droppedPartition =
								getDroppedPartition(droppedPartitions, partitionId);

						final ForkJoinTask<?> task =
								createPublishingTask(
										ownerTransaction,
										partition,
										referenceTransaction,
										impactConsumer,
										taskCreationCompleter,
										droppedPartition);

						// Counted before the task is submitted. Otherwise a task that finishes at
						// once could bring the count to zero and complete the completer while
						// tasks are still being created.
						taskCreationCompleter.addToPendingCount(1);

						// A dropped partition no longer exists in the transaction, so use the pool of the dropped one
						final IMixedWorkloadPool pool;
						// A null partition only reaches this point when the id is in
						// droppedPartitions, because shouldIgnorePartition skips other null
						// partitions.
						if (partition != null) {
							pool = partition.getMixedWorkloadPool();
						} else {
							assert droppedPartition != null;
							pool = droppedPartition.getMixedWorkloadPool();
						}
						VallarelThreadPool.submitOrFork(pool.getTransactionPool(), task);
					}
				}
			}
		} finally {
			// Runs even if building or submitting a task throws, so the completer is still
			// released. Consumers are set before compute, so onCompletion can see them.
			taskCreationCompleter.consumers = consumers.valueCollection();
			// Balances the count that taskCreationCompleter releases on its parent sync when it
			// completes.
			sync.addToPendingCount(1);
			// This is the creating thread's own tryComplete. With N tasks counted, N+1 calls are
			// needed, so completion cannot happen before every task has been created. With zero
			// tasks, it completes here at once.
			taskCreationCompleter.compute();
		}
	}

	private boolean shouldIgnorePartition(
			final int partitionId,
			final IMultiVersionStorePartition partition,
			final TIntObjectMap<?> droppedPartitions
	) {
		// A dropped partition is always processed, even when it is null or has no impact, so that
		// the references into it are handled.
		if (droppedPartitions.containsKey(partitionId)) {
			return false;
		}
		if (partition == null) {
			return true;
		}
		final IStorePartitionTransaction transaction = partition.getTransaction();
		if (transaction == null) {
			return true;
		}
		// Partitions whose transaction has an empty impact are skipped.
		return transaction.getImpact().size() == 0;
	}

	private IMultiVersionStorePartition getDroppedPartition(
			final TIntObjectMap<IPair<List<int[]>, IMultiVersionStorePartition>> droppedPartitions,
			final int partitionId
	) {
		final IPair<List<int[]>, IMultiVersionStorePartition> pair = droppedPartitions.get(partitionId);
		// Null when partitionId was not dropped.
		return pair == null ? null : pair.getRight();
	}

	/**
	 * Returns the {@link Consumer} associated with the {@link IStorePartitionTransaction} if it exists, create one and
	 * add it to the {@code map} otherwise.
	 *
	 * @param consumers        the map of transaction to consumers
	 * @param completer        the task of the consumer returned by this method
	 * @param ownerTransaction the partition pointed by the {@link Consumer} returned by this method
	 * @return the {@link Consumer} associated with the given {@link IStorePartitionTransaction}
	 */
	protected Consumer getOrCreateConsumer(
			final TLongObjectMap<Consumer> consumers,
			final CountedCompleter<?> completer,
			final IStorePartitionTransaction ownerTransaction
	) {
		// Packs the store id and the partition id into one long, giving one key per owner
		// partition across stores.
		final long id = Bits.pack(
				ownerTransaction.getStoreMetadata().getId(),
				ownerTransaction.getPartitionId()
		);

		Consumer consumer = consumers.get(id);

		if (null == consumer) {
			consumer = createConsumer(completer, ownerTransaction);

			// one pending count for each new consumer of separate thread,
			// the completer must wait for those consumers to complete before being activated.
			completer.addToPendingCount(1);
			consumers.put(id, consumer);
		}

		return consumer;
	}

	/**
	 * {@link CountedCompleter completer} used to finalize {@link AAsyncConsumer completed consumers}.
	 *
	 * @param <C> the type of the consumers to complete
	 */
	protected static class TaskCreationCompleter<C extends AAsyncConsumer<?>> extends CountedCompleter<Void> {

		/** Serial ID. */
		private static final long serialVersionUID = -2281016365658894316L;

		/** {@link AAsyncConsumer Consumers} to complete when this completer is completed. */
		protected Collection<C> consumers;

		/**
		 * Constructor.
		 *
		 * @param parent the parent task
		 */
		protected TaskCreationCompleter(final CountedCompleter<?> parent) {
			super(parent);
		}

		@Override
		public void compute() {
			tryComplete();
		}

		@Override
		public void onCompletion(final CountedCompleter<?> caller) {
			// Runs after every publishing task has finished, so no more bitmaps can arrive. Each
			// consumer is then told to complete.
			this.consumers.forEach(AAsyncConsumer::complete);
			super.onCompletion(caller);
		}

	}

	/**
	 * Creates a {@link ForkJoinTask} that propagates the updates of {@code targetPartition} through
	 * {@code refTransaction} to {@code consumer}.
	 *
	 * @param ownerTransaction  the {@link IStorePartitionTransaction}
	 * @param targetPartition   the {@link IMultiVersionStorePartition}
	 * @param refTransaction    the {@link IConcreteReferenceTransaction}
	 * @param consumer          the consumer of impact bitmaps
	 * @param parent            the parent task
	 * @param droppedPartition  the {@link IMultiVersionStorePartition} of targetPartition if it was being dropped
	 * @return the {@link ForkJoinTask}
	 */
	protected ForkJoinTask<?> createPublishingTask(
			final IStorePartitionTransaction ownerTransaction,
			final IMultiVersionStorePartition targetPartition,
			final IConcreteReferenceTransaction refTransaction,
			final Consumer consumer,
			final CountedCompleter<?> parent,
			final IMultiVersionStorePartition droppedPartition
	) {

		// A null target partition only happens for a dropped partition, which gets its own
		// procedure.
		if (targetPartition == null) {
			return new DropIncomingProcedure(
					ownerTransaction,
					refTransaction,
					consumer,
					parent,
					droppedPartition);
		} else {
			// When all target field positions of the reference are key fields of the target store,
			// the simplified procedure is used.
			if (containsAll(
					targetPartition.getMetadata().getStoreFormat().getKeyFields(),
					refTransaction.getMetadata().getTargetFieldPositions()
			)) {
				return new SimplifiedIncomingProcedure(
						ownerTransaction,
						targetPartition,
						refTransaction,
						consumer,
						parent,
						droppedPartition);
			} else {
				return new IncomingProcedure(
						ownerTransaction, targetPartition, refTransaction, consumer, parent, droppedPartition);
			}
		}
	}

	/**
	 * Creates a {@link Consumer} used by all {@link IncomingProcedure} pointing to {@code ownerPartition}.
	 *
	 * @param completer       the task of the consumer
	 * @param ownerTransaction the partition pointed by the {@link Consumer}
	 * @return a new {@link Consumer}
	 */
	protected Consumer createConsumer(
			final CountedCompleter<?> completer,
			final IStorePartitionTransaction ownerTransaction
	) {
		final IMixedWorkloadPool pool = ownerTransaction.getMixedWorkloadPool();
		return new Consumer(completer, ownerTransaction.getImpact(), pool);
	}

	/**
	 * @param array    the array to inspect
	 * @param elements the elements to check for
	 * @return whether all the {@code elements} are at least once in the given {@code array}
	 */
	protected static boolean containsAll(final int[] array, final int[] elements) {
		// Linear search per element. An empty elements array returns true.
		for (final int e : elements) {
			if (!ArrayUtil.contains(array, e)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * {@link APartitionUpdateConsumer Consumer} of {@link IBitmap} used to
	 * {@link IStorePartitionUpdate#referencedRecordUpdated(int) publish incoming reference updates}.
	 */
	protected static class Consumer extends APartitionUpdateConsumer<IBitmap> {

		/**
		 * Constructor.
		 *
		 * @param completer          the task of the {@link Consumer}
		 * @param ownerPartitionUpdate the partition to trigger when the consumer activates
		 * @param pool               the pool use to fork child task
		 */
		public Consumer(
				final CountedCompleter<?> completer,
				final IStorePartitionUpdate ownerPartitionUpdate,
				final IMixedWorkloadPool pool) {
			super(completer, ownerPartitionUpdate, pool);
		}

		/**
		 * Updates the pointed records of the given {@link IStorePartitionTransaction}.
		 *
		 * @param ownerRows the impact bits
		 */
		public void updateReference(final IBitmap ownerRows) {
			accept(ownerRows);
		}

		@Override
		public void process(final IBitmap ownerRows) {
			// Each set bit is an owner row whose referenced record changed.
			ownerRows.forEachBit(ownerRow -> {
				this.targetPartitionUpdate.referencedRecordUpdated(ownerRow);
				return true;
			});
		}
	}

}
