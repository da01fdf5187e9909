package com.ixdaro.database.datastore.private_.plan.operations.impl;

import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.TransactionType;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.timing.impl.StopWatch;

import java.util.concurrent.CountedCompleter;

/**
 * Operation after {@link IncrementalSubmitUpdateWhereTriggersOperation}, which ensures that all pending operations are flushed before adding
 * the submitted one.
 */
public class FlushUpdateWhereOperation extends
ATransactionOperation {

	/** Name of the child stopwatch measuring this operation. */
	public static final String TIMER_PERFORM = "incr-updatewheretriggers";

	static {
		/*
		 * We attach its timer to "schema-commit"
		 */
		StopWatch.get().setChild(TIMER_PERFORM, "schema-commit");
	}

	/** Transaction type. */
	protected final TransactionType transactionType;

	/**
	 * Constructor.
	 *
	 * @param store The published store.
	 * @param transactionType The type of transaction.
	 */
	public FlushUpdateWhereOperation(final IMultiVersionStore store,
			final TransactionType transactionType) {
		super(TIMER_PERFORM, store);
		this.transactionType = transactionType;
	}

	@Override
	public void doPerformAsync(final CountedCompleter<?> sync,
			final IDatastoreSchemaVersion previousVersion) {
		// The flushes are launched from tasks: the first one flushes the store, then completes the second one
		// which flushes the store again before completing the main sync.
		sync.addToPendingCount(1);
		// Pending counts: sync gets one extra, which only the second flush releases. secondFlush
		// gets one extra, which only the first flush releases.
		final FlushAllPartitionsTask secondFlush = new FlushAllPartitionsTask(sync);
		secondFlush.addToPendingCount(1);
		final FlushAllPartitionsTask firstFlush = new FlushAllPartitionsTask(secondFlush);
		// The first flush is given secondFlush as its completer. Because secondFlush carries an
		// extra pending count, the second flush starts only after the first flush has completed.
		firstFlush.compute();
		secondFlush.compute();
	}

	/**
	 * Task that triggers the flush of the store on its completion, passing its completer to the flush.
	 */
	protected class FlushAllPartitionsTask
	extends CancellableCountedCompleter<Void> {

		/** Serial UID. */
		private static final long serialVersionUID = 1L;

		public FlushAllPartitionsTask(final CountedCompleter<?> completer) {
			super(completer);
		}

		@Override
		protected void computeSafely() throws Throwable {
			// do nothing
		}

		@Override
		protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			// The flush receives this task's completer, so the flush completes that completer
			// rather than this task doing it.
			FlushUpdateWhereOperation.this.store.getOrCreateTransaction()
			.flushStore(getCompleter());
		}
	}
}
