/*
 * Runs a compiled query against one datastore version and streams its results to a partitioned
 * result acceptor. The work happens either on the calling thread or in a forked cancellable task
 * with an optional scheduled timeout. Builder methods on the runner and its two inner classes all
 * mutate one shared OptionalQueryParameters instance, so settings persist for later calls on the
 * same runner. The blocking run path builds a default acceptor, drives the acceptor path with a
 * completion sync, waits for it, and returns the acceptor's final cursor while reporting metrics.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.datastore.private_.impl.DatastoreVersion;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.query.DatabaseQueryCompleterWithObservability;
import com.ixdaro.tech.chunks.internal.pool.impl.VallarelPools;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedRunnable;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.records.api.ICursor;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * List query runner for datastore.
 */
@AllArgsConstructor
public final class DatastoreListQueryRunner implements IListQueryBuilder.IListQueryRunner {

	/** Datastore version to operate on. */
	private final DatastoreVersion datastoreVersion;
	/** Query to run. */
	private final ICompiledQuery query;

	/** Optional parameters of the query runners. */
	private final OptionalQueryParameters optionalQueryParameters = new OptionalQueryParameters();

	/**
	 * Sets the values of the dynamic parameters of the query condition.
	 *
	 * @param parameters the dynamic parameter values.
	 * @return the query runner with the parameters
	 */
	public IListQueryBuilder.IListQueryRunner withDynamicConditionParameters(
			final Map<String, Object> parameters) {
		// Mutates the shared parameters and returns this runner, so the values apply to every
		// later run of this instance.
		this.optionalQueryParameters.setDynamicParameters(parameters);
		return this;
	}

	@Override
	public IListQueryBuilder.IListQueryRunner withDictionarizedValues() {
		this.optionalQueryParameters.setDictionarizedValues(true);
		return this;
	}

	@Override
	public IListQueryBuilder.IListQueryRunnerWithTimeout withTimeout(final Duration duration) {
		// Zero is accepted and results in no scheduled cancellation, because the check before
		// scheduling skips a zero timeout.
		if (duration.isNegative()) {
			throw new IllegalArgumentException("Cannot define a negative timeout for a query.");
		}
		this.optionalQueryParameters.setTimeout(duration);
		// The timeout wrapper has no state of its own; it reads and changes this runner's
		// parameters.
		return new DatastoreListQueryRunnerWithTimeout();
	}

	@Override
	public ICursor run() {
		final long start = System.nanoTime();
		// Results are gathered into a default acceptor using the result format, the originating
		// query's limit and the dictionarized flag as set at this point.
		final DefaultPartitionedResultAcceptor acceptor =
				new DefaultPartitionedResultAcceptor(
						this.query.getQueryResultFormat(),
						this.query.getOriginatingQuery().getLimit(),
						this.optionalQueryParameters.isDictionarizedValues());

		withAcceptor(acceptor).run().awaitCompletion();
		final ICursor finalResult = acceptor.getFinalResult();
		// A null final result is reported as a failed list query.
		ObservabilityUtil.sendQueryMetrics(
				start, finalResult != null, "list", this.query.getOriginatingQuery().getStoreName());
		return finalResult;
	}

	@Override
	public ICursor runCurrentThread() {
		// The flag is never reset, so later run calls on this instance also execute on the calling
		// thread.
		this.optionalQueryParameters.setOnCurrentThread(true);
		return run();
	}

	@Override
	public IListQueryBuilder.IListQueryBuilderWithAcceptor withAcceptor(
			final IPartitionedResultAcceptor acceptor) {
		return new DatastoreListQueryRunnerWithAcceptor(acceptor);
	}

	@AllArgsConstructor
	final class DatastoreListQueryRunnerWithAcceptor
			implements IListQueryBuilder.IListQueryBuilderWithAcceptor {

		private final IPartitionedResultAcceptor partitionedResultAcceptor;

		@Override
		public IListQueryBuilder.IListQueryBuilderWithAcceptor withDictionarizedValues() {
			DatastoreListQueryRunner.this.optionalQueryParameters.setDictionarizedValues(true);
			return this;
		}

		@Override
		public ICompletionSync run() {
			// The sync is the root handle the query completes; the caller waits on the returned
			// sync, as run above does through awaitCompletion.
			final CompletionSync sync = new CompletionSync();
			runAsync(sync);
			sync.compute();
			return sync;
		}

		@Override
		public void runAsync(final CountedCompleter<?> handleToNotify) {
			// Wrap the counted completer in a DatabaseQueryCompleterWithObservability to handle metrics
			DatabaseQueryCompleterWithObservability databaseQueryCompleterWithObservability =
					new DatabaseQueryCompleterWithObservability(
							handleToNotify, DatastoreListQueryRunner.this.query.getOriginatingQuery().getStoreName(), "list");
			// One pending unit on the caller's handle keeps it from completing while the query is
			// still being started. The metrics wrapper, not the raw handle, is passed to both
			// paths.
			handleToNotify.addToPendingCount(1);
			if (DatastoreListQueryRunner.this.optionalQueryParameters.isOnCurrentThread()) {
				runSingleThread(databaseQueryCompleterWithObservability, this.partitionedResultAcceptor);
			} else {
				doRunAsync(databaseQueryCompleterWithObservability, this.partitionedResultAcceptor);
			}
		}

		private void runSingleThread(
				final CountedCompleter<?> handleToNotify,
				final IPartitionedResultAcceptor partitionedResultAcceptor) {
			try {
				// Runs the query synchronously. Only RuntimeExceptions are routed to the handle,
				// and on that path tryComplete is skipped so the handle ends exceptionally. No
				// timeout is scheduled here, so a timeout has no effect in current-thread mode.
				DatastoreListQueryRunner.this.query.run(
						DatastoreListQueryRunner.this.datastoreVersion,
						partitionedResultAcceptor,
						DatastoreListQueryRunner.this.optionalQueryParameters.getDynamicParameters(),
						DatastoreListQueryRunner.this.optionalQueryParameters.isDictionarizedValues());
			} catch (final RuntimeException runtimeException) {
				handleToNotify.completeExceptionally(runtimeException);
				return;
			}
			handleToNotify.tryComplete();
		}

		private void doRunAsync(
				final CountedCompleter<?> handleToNotify,
				final IPartitionedResultAcceptor partitionedResultAcceptor) {
			final CancellableCountedCompleter<?> taskToRun =
					createTaskSubmissionTask(handleToNotify, partitionedResultAcceptor);
			// The cancellation is scheduled before the fork, so the timer already covers the task
			// when it starts.
			createScheduledCancellationTaskIfNecessary(handleToNotify, taskToRun);
			taskToRun.fork();
			// Releases one pending unit; the unit added for the forked task remains, so the handle
			// stays open until the task side finishes.
			handleToNotify.tryComplete();
		}

		private CancellableCountedCompleter<?> createTaskSubmissionTask(
				final CountedCompleter<?> handleToNotify,
				final IPartitionedResultAcceptor partitionedResultAcceptor) {
			// Pending unit for the forked submission task, taken before the task is created.
			handleToNotify.addToPendingCount(1);
			return CancellableCountedRunnable.running(
					handleToNotify,
					ignored -> {
						try {
							DatastoreListQueryRunner.this.query.submit(
									handleToNotify,
									DatastoreListQueryRunner.this.datastoreVersion,
									partitionedResultAcceptor,
									DatastoreListQueryRunner.this.optionalQueryParameters.getDynamicParameters(),
									DatastoreListQueryRunner.this.optionalQueryParameters.isDictionarizedValues());
						} catch (final Throwable t) {
							// Any Throwable from submit, Errors included, ends the handle
							// exceptionally instead of escaping in the pool thread.
							handleToNotify.completeExceptionally(t);
						}
					});
		}

		private void createScheduledCancellationTaskIfNecessary(
				final CountedCompleter<?> handleToNotify, final CancellableCountedCompleter<?> queryTask) {
			final Duration timeout = DatastoreListQueryRunner.this.optionalQueryParameters.getTimeout();
			// A zero timeout means no limit. withTimeout already rejects negative durations, so
			// the negative check here only guards against them.
			if (timeout.isZero() || timeout.isNegative()) {
				return;
			}
			// With a cancellable handle, the timer cancels the handle, and the registered
			// interruption callback then cancels the query task; otherwise the timer cancels the
			// query task directly.
			if (handleToNotify instanceof CancellableCountedCompleter<?> castedHandle) {
				// Cancel the handle to notify, whose interruption then cancels the query task.
				scheduleTaskTimeout(castedHandle);
				castedHandle.getInterruptor().registerCallbackOnInterruption(() -> queryTask.cancel(true));
			} else {
				scheduleTaskTimeout(queryTask);
			}
		}

		private void scheduleTaskTimeout(final CancellableCountedCompleter<?> taskToCancel) {
			final Duration timeout = DatastoreListQueryRunner.this.optionalQueryParameters.getTimeout();
			// The timeout is scheduled at millisecond precision but reported in whole seconds: a
			// 1500 ms timeout fires after 1500 ms with a message saying 1 seconds.
			VallarelPools.getSchedulerService()
					.schedule(
							() ->
									taskToCancel.cancel(
											new TimeoutException(
													String.format(
															"Datastore Query %s has timed out after %s seconds.",
															DatastoreListQueryRunner.this.query.getOriginatingQuery(),
															timeout.toSeconds()))),
							timeout.toMillis(),
							TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Holds no fields. withDictionarizedValues changes the outer runner's parameters, and run and
	 * withAcceptor go straight to the outer runner, whose asynchronous path applies the stored
	 * timeout.
	 */
	@NoArgsConstructor
	final class DatastoreListQueryRunnerWithTimeout
			implements IListQueryBuilder.IListQueryRunnerWithTimeout {

		@Override
		public IListQueryBuilder.IListQueryRunnerWithTimeout withDictionarizedValues() {
			DatastoreListQueryRunner.this.optionalQueryParameters.setDictionarizedValues(true);
			return this;
		}

		@Override
		public ICursor run() {
			return DatastoreListQueryRunner.this.run();
		}

		@Override
		public IListQueryBuilder.IListQueryBuilderWithAcceptor withAcceptor(
				final IPartitionedResultAcceptor acceptor) {
			return DatastoreListQueryRunner.this.withAcceptor(acceptor);
		}
	}
}
