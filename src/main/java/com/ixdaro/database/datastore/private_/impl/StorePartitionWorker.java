package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionWorkUnit;
import com.ixdaro.database.datastore.private_.TransactionType;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.tech.chunks.internal.pool.impl.VallarelThreadPool;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.service.InternalServiceException;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A worker for a store partition.
 *
 */
public class StorePartitionWorker {

	/**
	 * Number of pending work units in the queue from which flushing this partition worker blocks.
	 */
	public static final int QUEUE_LIMIT = 8;

	/**
	 * The store partition.
	 */
	protected final StorePartitionTransaction storePartitionTransaction;

	/**
	 * The type of the transaction updating the store.
	 */
	protected final TransactionType currentTransactionType;

	/**
	 * The work task consumer.
	 */
	protected final RunConsumer consumer = new RunConsumer();

	/**
	 * The queue of unit of work for this worker.
	 */
	protected final StorePartitionWorkUnitQueue workQueue;

	/**
	 * The task currently handled by the worker.
	 */
	protected volatile ForkJoinTask<?> currentTask;

	/**
	 * The number of flush requests made to this worker.
	 */
	protected volatile long count = 0;

	/**
	 * Constructor.
	 *
	 * @param storePartitionTransaction
	 *          The working store partition.
	 * @param transactionType
	 *          The {@link TransactionType transaction type} of the transaction the work items
	 *          belong to.
	 * @param capacity
	 *          The capacity of the queue of work items.
	 */
	public StorePartitionWorker(
			StorePartitionTransaction storePartitionTransaction,
			TransactionType transactionType,
			int capacity) {

		this.storePartitionTransaction = storePartitionTransaction;
		this.currentTransactionType = transactionType;
		this.workQueue = createWorkUnitQueue(capacity);
	}

	/**
	 * Queue an action to add the given record.
	 *
	 * @param recordReader
	 *          The record to add.
	 * @implSpec If the number of operations in the queue reaches {@link #QUEUE_LIMIT}, this
	 *         method blocks until this partition's work is finished.
	 */
	public void addRecord(IRecordReader recordReader) {
		// The queue's return value decides whether a flush is needed at all; flush() only blocks
		// once QUEUE_LIMIT units are pending.
		if (workQueue.add(recordReader)) {
			flush();
		}
	}

	/**
	 * Queue an action to add the given record.
	 *
	 * @param recordReader
	 *          The record to add.
	 * @return {@code true} if the worker queue is not full, {@code false} otherwise.
	 * @implSpec This method never blocks.
	 */
	public boolean addRecordNonBlocking(IRecordReader recordReader) {
		// Same as addRecord, but the flush only schedules a task, so the queue may stay at or
		// above QUEUE_LIMIT after this call.
		if (workQueue.add(recordReader)) {
			flushNonBlocking();
		}
		// Read after the flush, so a false result means the scheduled task has not drained the
		// queue yet and the caller should back off or flush blocking.
		return workQueue.size() < QUEUE_LIMIT;
	}

	/**
	 * Queue an action to remove the given record.
	 *
	 * @param recordReader
	 *          The record to remove.
	 */
	public void removeRecord(IRecordReader recordReader) {
		if (workQueue.remove(recordReader)) {
			flush();
		}
	}

	/**
	 * Queue an action to remove using the given compiled predicate.
	 *
	 * @param condition
	 *          The compiled predicate.
	 */
	public void removeWhere(ICompiledQuery condition) {
		if (workQueue.removeWhere(condition)) {
			flush();
		}
	}

	/**
	 * Queue an action to do a conditional update with the given execution info.
	 * 
	 * @param execInfo
	 *          The execution info of the conditional update.
	 */
	public void updateWhere(StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo execInfo) {
		if (workQueue.updateWhere(execInfo)) {
			flush();
		}		
	}
	
	/**
	 * Queue an action to do a conditional update with the given execution info.
	 *
	 * @param execInfo
	 *          The execution info of the conditional update.
	 * @implSpec This method never blocks.
	 */
	public void updateWhereNonBlocking(StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo execInfo) {
		if (workQueue.updateWhere(execInfo)) {
			flushNonBlocking();
		}
	}
	
	/**
	 * Queue an action to revert to the given partition version.
	 *
	 * @param targetPartition
	 *          The version to revert to.
	 */
	public void revertToVersion(IStorePartitionVersion targetPartition) {
		if (workQueue.revertToVersion(targetPartition)) {
			flush();
		}
	}

	/**
	 * Queue an action to invoke the
	 * {@linkplain CountedCompleter#onCompletion(CountedCompleter) onCompletion method} of the
	 * provided {@code completer}.
	 *
	 * @param completer
	 *          The completer that will be notified once this worker has finished processing tasks
	 *          queued prior to this action.
	 * @implSpec This method never blocks.
	 */
	public void notifyNonBlocking(CountedCompleter<?> completer) {
		// Raise the pending count before queuing, so the completer stays pending until the queued
		// notification has been processed.
		completer.addToPendingCount(1);
		if (workQueue.notifies(completer)) {
			flushNonBlocking();
		}
	}

	/**
	 * Queue all of the currently pending operations but stop at the one firing the provided
	 * {@code completer}. If the last flushed operation does not fire it, a notification for the
	 * {@code completer} is queued and flushed as well.
	 * 
	 * @param completer
	 *          A completer to stop at, or {@code null} to only flush the pending operations.
	 * @return {@code true} if any operation was flushed, {@code false} otherwise.
	 * @implSpec This method never blocks.
	 */
	protected boolean forceFlushPartitionNonBlocking(CountedCompleter<?> completer) {
		boolean hasFlushed = false;
		IStorePartitionWorkUnit superUnit;
		while (true) {
			IStorePartitionWorkUnit lastFlushed = null;
			// Keep flushing until no unit is left to mark read-only, remembering which unit went
			// last.
			while ((superUnit = workQueue.markHeadAsReadOnly()) != null) {
				flushNonBlocking();
				lastFlushed = superUnit;
				hasFlushed = true;
			}

			if (completer == null) {
				return hasFlushed;
			}

			// Stop only when the very last flushed unit is the notification for this completer. If
			// nothing was flushed (lastFlushed is null), a notification is queued as well.
			if (lastFlushed instanceof StorePartitionNotifyingUnit) {
				StorePartitionNotifyingUnit notifyingUnit = (StorePartitionNotifyingUnit) lastFlushed;
				if (notifyingUnit.completer == completer) {
					return hasFlushed;
				}
			}
			// The queued notification may not have been flushed yet, so loop again to flush it and
			// check that it went last.
			notifyNonBlocking(completer);
		}
	}

	/**
	 * @param capacity
	 *          The capacity of the work queue.
	 * @return A new {@link #workQueue}.
	 */
	protected StorePartitionWorkUnitQueue createWorkUnitQueue(int capacity) {
		return new StorePartitionWorkUnitQueue(capacity);
	}

	/**
	 * Flush the pending operations, blocking if the queue is full.
	 *
	 * @implSpec If the size of the work unit queue is at least {@link #QUEUE_LIMIT}, then the
	 *         method blocks. Otherwise a task is started but it does not block.
	 */
	protected void flush() {
		final int size = workQueue.size();
		// At QUEUE_LIMIT the producer waits for the running task, which bounds the backlog per
		// partition.
		if (size >= QUEUE_LIMIT) {
			if (LOG.isLoggable(Level.FINEST)) {
				LOG.finest(
						"Partition worker is being rescheduled"
						+ " because the work queue (" + QUEUE_LIMIT + ") is full"
						+ " for partition " + storePartitionTransaction);
			}
			flushBlocking();
		} else if (size > 0) {
			flushNonBlocking();
		}
	}

	/**
	 * Schedule a task to apply the pending operations.
	 *
	 * <p>
	 * This method never blocks.
	 * </p>
	 */
	protected void flushNonBlocking() {
		// First increment the count so that the running task knows that more work has been queued.
		incrementCount(this);

		// Only start a new task if none is currently running.
		ForkJoinTask<?> task = currentTask;
		if (task != null) {
			return;
		}
		task = new ProcessingTask(this);
		// Only the thread whose CAS from null succeeds submits the task. A losing thread relies on
		// the count it already incremented, which the running task checks before it exits.
		if (casCurrentTask(this, null, task)) {
			VallarelThreadPool.submitOrFork(storePartitionTransaction.getMixedWorkloadPool()
					.getTransactionPool(), task);
		}
	}

	/**
	 * Schedule a new task if possible and wait for the current task.
	 *
	 * <p>
	 * This method blocks.
	 * </p>
	 */
	protected void flushBlocking() {
		// Counting before reading currentTask makes a running task loop once more and pick up this
		// work.
		incrementCount(this);
		for (boolean firstTry = true;; firstTry = false) {
			ForkJoinTask<?> task = currentTask;
			if (task != null) {
				// An existing task is running
				task.join();
				return;
			} else if (firstTry) {
				// No task is running: try to start one, then look at the current task again.
				flushNonBlocking();
			} else {
				// Still no task after starting one means it already ran and cleared currentTask,
				// so there is nothing left to wait for.
				return;
			}
		}
	}

	/**
	 * Forcefully block until the completion of all tasks.
	 */
	protected void stopCompletion() {
		// Clear first, so that the running task finds no further work and ends. quietlyJoin then
		// waits without rethrowing the task's failure.
		workQueue.clear();
		ForkJoinTask<?> task = currentTask;
		if (task != null) {
			task.quietlyJoin();
		}
	}

	/**
	 * The task executing partition pending operations within a {@link StorePartitionWorker}.
	 * 
	 */
	protected static class ProcessingTask extends RecursiveAction {

		/** The serial version id. */
		private static final long serialVersionUID = 60_104L;

		/** The special flag to mark if we have an exception. */
		protected static final long HAS_EXCEPTION_SPECIAL_FLAG = 0x8000_0000_0000_0000L;

		/** The worker the task belongs to. */
		protected final StorePartitionWorker worker;

		/**
		 * Constructor.
		 *
		 * @param worker
		 *          The worker executing the task.
		 */
		public ProcessingTask(StorePartitionWorker worker) {
			this.worker = worker;
		}

		@Override
		protected void compute() {
			long lastCount;
			do {
				try {
					final long result = processPendingUnits();
					// Strip the sign bit used as the exception flag to get the raw count.
					lastCount = result & 0x7FFF_FFFF_FFFF_FFFFL;
					// A set HAS_EXCEPTION_SPECIAL_FLAG is the sign bit, so a negative result means
					// the consumer recorded an exception.
					if (result < 0) {
						// An exception occurred while processing: complete this task exceptionally.
						final Throwable t = worker.consumer.exception;
						completeExceptionally(t);
					}
				} finally {
					// Cleared even on failure, so a later flush can always start a new task.
					worker.currentTask = null;
				}
			} while (lastCount < worker.count && casCurrentTask(worker, null, this));
		}

		/**
		 * Process all pending units of the given worker's queue.
		 *
		 * @return the last count seen by the worker, or-ed with special flags.
		 * @see #HAS_EXCEPTION_SPECIAL_FLAG
		 */
		protected long processPendingUnits() {
			long lastCount;
			// If work has been added to the queue with the task finishing, make sure to continue working!
			do {
				// Re-read count only after consuming. For example, if lastCount is 5 but a flush
				// has since raised count to 6, compute() reclaims currentTask and runs again. If
				// that CAS fails, another task has taken over.
				worker.workQueue.consume(worker.consumer);

				// This is important to check after the consumption because otherwise there is a small race hole
				// where the count is increased but the workQueue is not seen as having work. Getting the count
				// here ensures the increment has already been done if needed.
				lastCount = worker.count;
			} while (worker.workQueue.hasWork());

			if (worker.consumer.exception != null) {
				lastCount |= HAS_EXCEPTION_SPECIAL_FLAG;
			}
			return lastCount;
		}
	}

	/**
	 * A consumer that is used by {@link StorePartitionWorker} to run all the pending tasks stored in
	 * the {@link #workQueue}.
	 *
	 * <p>
	 * It stores whether an exception has been thrown.
	 * </p>
	 *
	 */
	protected class RunConsumer implements StorePartitionWorkUnitQueue.IWorkUnitConsumer {

		/** The exception thrown by the work unit. */
		protected Throwable exception;

		@Override
		public void process(IStorePartitionWorkUnit unit, Throwable t) {
			// Only the first failure is kept. Every later unit is handed that failure through
			// onWorkerException instead of being run.
			if (exception == null) {
				exception = t;
			}

			if (exception != null) {
				unit.onWorkerException(exception);
				return;
			}

			// Notifying units do not need an impact.
			IStorePartitionUpdate impact = null;
			// Exact class check: subclasses of StorePartitionNotifyingUnit do get an impact.
			if (unit.getClass() != StorePartitionNotifyingUnit.class) {
				switch (currentTransactionType) {
					case INITIAL:
						// No need for an impact.
						break;
					case INCREMENTAL:
						// Get the precomputed impact now.
						impact = storePartitionTransaction.getImpact();
						break;
					default:
						throw new IxdaRoRuntimeException(
								"Incorrect transaction type: " + currentTransactionType + ".");
				}
			}

			// Any failure is rethrown with a description of the update that failed.
			try {
				unit.run(storePartitionTransaction, impact);
			} catch (Exception e) {
				// The message names the impact type, or "<unknown>" when impact is null, as in
				// INITIAL transactions or for notifying units.
				throw new InternalServiceException(describeUpdateOnFailure(impact), e);
			}
		}

		/**
		 * Create the message of the exception that will be thrown for the given update.
		 *
		 * @param impact
		 *          The update that failed.
		 * @return The message error message.
		 */
		protected String describeUpdateOnFailure(IStorePartitionUpdate impact) {
			final StorePartitionTransaction transaction = storePartitionTransaction;
			final StringBuilder message = new StringBuilder();
			message
					.append("Failed to process update of type ")
					.append(impact != null ? impact.getClass().getSimpleName() : "<unknown>")
					.append(" for partition ")
					.append(transaction.getPartitionId())
					.append(" of store `")
					.append(transaction.getStoreMetadata().getName())
					.append("`.");

			if (impact != null) {
				message
						.append(" Failed operation summary:")
						.append(" added: ")
						.append(impact.getNbRecordsAdded())
						.append(", deleted: ")
						.append(impact.getNbRecordsDeleted())
						.append(", updated: ")
						.append(impact.getNbRecordsUpdated());
			}
			return message.toString();
		}
	}

	/** Logger. */
	private static final Logger LOG = Logger.getLogger(StorePartitionWorker.class.getName());

	/** Offset of the worker's {@link #currentTask} for CAS operations. */
	protected static final long CURRENT_TASK_OFFSET = UnsafeUtil.getFieldOffset(StorePartitionWorker.class, "currentTask");

	/** Offset of the worker's {@link #count} for CAS operations. */
	protected static final long COUNT_OFFSET = UnsafeUtil.getFieldOffset(StorePartitionWorker.class, "count");

	/**
	 * Increment the worker's {@link #count}.
	 *
	 * @param worker
	 *          The worker to increment.
	 */
	private static void incrementCount(StorePartitionWorker worker) {
		// An atomic add is needed because several producers may increment concurrently; volatile
		// alone would lose increments.
		UnsafeUtil.getAndAddLong(worker, COUNT_OFFSET, 1L);
	}

	/**
	 * Atomically sets the {@link #currentTask} to the given updated value if the current value
	 * {@code == expected}.
	 *
	 * @param worker
	 *          The worker to update.
	 * @param expected
	 *          The expected value
	 * @param updated
	 *          The new value
	 * @return {@code true} if successful. False return indicates that the actual value was not equal
	 *         to the expected value.
	 */
	protected static boolean casCurrentTask(
			StorePartitionWorker worker,
			ForkJoinTask<?> expected,
			ForkJoinTask<?> updated) {
		// Both arguments are compared by reference, which is what the null-to-task hand-off in
		// flushNonBlocking and compute relies on.
		return UnsafeUtil.compareAndSwapObject(worker, CURRENT_TASK_OFFSET, expected, updated);
	}

}
