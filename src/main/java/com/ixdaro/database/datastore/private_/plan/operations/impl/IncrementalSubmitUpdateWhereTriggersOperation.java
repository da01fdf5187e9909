package com.ixdaro.database.datastore.private_.plan.operations.impl;

import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.IStoreTransaction;
import com.ixdaro.database.datastore.private_.IUpdateWhereInfo;
import com.ixdaro.database.datastore.private_.impl.StorePartitionUpdateWhereUnit;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.internal.pool.impl.VallarelThreadPool;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.timing.impl.StopWatch;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Operation after {@link InitialSubmitUpdateWhereTriggersOperation}, which collects, for each partition which was
 * modified during the lifetime of the transaction, the added and updated rows and submits the
 * updatewhere on them.
 * <p>
 * The rows are collected on the transaction pools of the partitions.
 * <b> At the end of {@link #performAsync} the updatewheres have not necessarily been submitted yet. </b>
 */
public class IncrementalSubmitUpdateWhereTriggersOperation extends
ATransactionOperation {

	/** The updatewhere to process. */
	protected final IUpdateWhereInfo updateWhereTriggerInfo;

	/** Name of the child stopwatch measuring this operation. */
	public static final String TIMER_PERFORM = "incr-submitupdatewheretriggers";

	static {
		/*
		 * We attach its timer to "schema-commit"
		 */
		StopWatch.get().setChild(TIMER_PERFORM, "schema-commit");
	}

	/**
	 * Constructor.
	 *
	 * @param store The scanned and published store.
	 * @param updateWhereTriggerInfo The updatewhere to run.
	 */
	public IncrementalSubmitUpdateWhereTriggersOperation(final IMultiVersionStore store,
			final IUpdateWhereInfo updateWhereTriggerInfo) {
		super(TIMER_PERFORM, store);
		this.updateWhereTriggerInfo = updateWhereTriggerInfo;
	}

	@Override
	public void doPerformAsync(final CountedCompleter<?> sync,
			final IDatastoreSchemaVersion currentSchemaVersion) {
		final IStoreTransaction storeTransaction = this.store.getTransaction();
		// Without a store transaction the sync's pending count is never raised, so the commit does
		// not wait on this operation.
		if (null == storeTransaction) {
			return;
		}

		// The collected rows of all partitions are gathered in this queue and submitted once all
		// collector tasks have completed.
		final LinkedBlockingDeque<IPair<IStorePartitionTransaction, StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo>> transactionAndUpdateWhereInfos =
				new LinkedBlockingDeque<>();

		/* The main sync is completed once all subtasks completed */
		sync.addToPendingCount(1);
		// Pending count is one per submitted collector task. The tryComplete after the loop
		// accounts for the loop itself. As a result, onCompletion runs only after the loop has
		// ended and every task has finished, even when no task was submitted.
		final CountedCompleter<Void> recordsCollectorSynch = new CountedCompleter<Void>() {
			private static final long serialVersionUID = 1L;

			@Override
			public void onCompletion(final CountedCompleter<?> caller) {
				// calling the updatewhere on the queue of collected datastructures
				for (final IPair<IStorePartitionTransaction, StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo> transactionAndUpdateWhereInfo : transactionAndUpdateWhereInfos) {
					transactionAndUpdateWhereInfo.getLeft().submitUpdateWhere(transactionAndUpdateWhereInfo.getRight());
				}
				// Releases the pending count added to sync above. The updatewheres are submitted
				// by now, but not necessarily executed.
				sync.tryComplete();
			}

			@Override
			public void compute() {
				// need to define at least once, but never called
			}
		};

		// The bound is inclusive: partition ids run from 0 up to and including getMaxPartitionId.
		// Ids with no partition transaction are skipped.
		for (int p = 0; p <= storeTransaction.getMaxPartitionId(); p++) {
			final IStorePartitionTransaction partitionTx = storeTransaction.getPartition(p);

			if ((partitionTx != null) && (partitionTx.getRecords() != null)) {
				final IStorePartitionUpdate storePartitionUpdate = partitionTx.getImpact();
				// Partitions with an empty impact get no task and add no pending count, so they
				// cannot delay onCompletion.
				if (storePartitionUpdate.size() > 0) {
					/* In recordsCollectorSynch there is a call to IStorePartitionTransaction#submitUpdateWhere() */
					recordsCollectorSynch.addToPendingCount(1);
					// Each collector runs on the transaction pool of its own partition, so
					// partitions are collected in parallel.
					final ForkJoinPool transactionPool = partitionTx.getMixedWorkloadPool().getTransactionPool();
					VallarelThreadPool.submitOrFork(transactionPool,
							new UpdatedRowsCollectorTask(
									recordsCollectorSynch,
									partitionTx,
									storePartitionUpdate,
									transactionPool,
									transactionAndUpdateWhereInfos));
				}
			}
		}
		recordsCollectorSynch.tryComplete();
	}

	/**
	 * Task collecting the diff rows and submitting them to the right queue. Runs on all the partition in parallel.
	 */
	public class UpdatedRowsCollectorTask extends CancellableCountedCompleter<Void> {
		private static final long serialVersionUID = 2303508937579326323L;
		protected final IStorePartitionTransaction transaction;
		protected final IStorePartitionUpdate storePartitionUpdate;
		protected final ForkJoinPool transactionPool;
		protected final LinkedBlockingDeque<IPair<IStorePartitionTransaction, StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo>> resultPublisher;

		/**
		 * Constructor.
		 *
		 * @param completer sync.
		 * @param transaction current partition transaction
		 * @param storePartitionUpdate the add-remove bitmaps
		 * @param transactionPool The transaction pool of the partition.
		 * @param resultPublisher Queue in which pending updatewheres are published.
		 */
		public UpdatedRowsCollectorTask(final CountedCompleter<?> completer,
				final IStorePartitionTransaction transaction,
				final IStorePartitionUpdate storePartitionUpdate,
				final ForkJoinPool transactionPool,
				final LinkedBlockingDeque<IPair<IStorePartitionTransaction, StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo>> resultPublisher) {
			super(completer);
			this.transaction = transaction;
			this.storePartitionUpdate = storePartitionUpdate;
			this.transactionPool = transactionPool;
			this.resultPublisher = resultPublisher;
		}

		@Override
		protected void computeSafely() {
			// The bitmap is sized to the partition's record count, so any row reported by the
			// impact fits.
			final UpdatesRowsCollectorProcedure updatesRowsCollectorProcedure = new UpdatesRowsCollectorProcedure(this.transaction.getRecords().size());
			this.storePartitionUpdate.execute(updatesRowsCollectorProcedure);
			final IBitmap newRows = updatesRowsCollectorProcedure.getNewRows();
			// When a partition's impact held only deletions, the bitmap stays empty and no
			// updatewhere is queued for it.
			if (!newRows.isEmpty()) {
				// Passes the collected rows with the range 0 to Integer.MAX_VALUE. The initial
				// operation instead passes 0 to records.size() with no row bitmap.
				this.resultPublisher.add(new Pair<>(transaction, new StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo(
						IncrementalSubmitUpdateWhereTriggersOperation.this.updateWhereTriggerInfo,
						0,
						Integer.MAX_VALUE,
						newRows)));
			}
		}
	}


	/**
	 * Procedure which collects all the updated rows of a partition.
	 */
	public static class UpdatesRowsCollectorProcedure implements IStorePartitionUpdate.IProcedure {

		/** Bitmap containing the impacted rows. */
		protected final IBitmap impactedRows;

		/**
		 * Constructor.
		 *
		 * @param size The number of records of the partition.
		 */
		public UpdatesRowsCollectorProcedure(final int size) {
			this.impactedRows = ResultMerger.createEmptyBitmap(size);
		}

		@Override
		public void recordAdded(int row) {
			// Added rows are candidates for the updatewhere. Deleted rows are never collected.
			this.impactedRows.set(row);
		}

		@Override
		public void recordDeleted(int row) {
			// Do nothing
		}

		@Override
		public void recordUpdated(int deletedRow, int addedRow) {
			// Only the added side of an update is collected; the deleted row is ignored, as in
			// recordDeleted.
			this.impactedRows.set(addedRow);
		}

		@Override
		public void complete() {
			// Do nothing
		}

		/**
		 * @return The new rows for which the update where query must be re-evaluated.
		 */
		public IBitmap getNewRows() {
			return this.impactedRows;
		}

	}
}
