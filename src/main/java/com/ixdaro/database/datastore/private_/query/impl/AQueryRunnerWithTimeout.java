/*
 * Wraps an underlying query runner so that a compiled query runs on a forked task that is
 * cancelled with a TimeoutException once the configured delay elapses. Parameter and
 * dictionarization settings are written straight into the shared underlying runner rather than
 * kept here. Results either fill a cursor while the caller waits, or go to a partitioned acceptor,
 * synchronously or under a completer supplied by the caller. Each path goes through runQuery,
 * which schedules the timeout, raises the completer's pending count, and then forks the task that
 * submits the query.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.datastore.internal.query.impl.DatastoreQueryHelper;
import com.ixdaro.database.datastore.private_.query.IBaseQueryRunner;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.query.IQueryRunner;
import com.ixdaro.tech.chunks.internal.pool.impl.VallarelPools;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedRunnable;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.records.api.ICursor;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.NonNull;

/**
 * Base implementation of a query runner with a timeout parameter.
 *
 */
public abstract class
AQueryRunnerWithTimeout implements
        IBaseQueryRunner,
        IQueryRunner.IHasCompiledQuery<IQueryRunner.ITimeoutCursorRunner>,
        IQueryRunner.ITimeoutCursorRunner
{
    /**
     * Together with timeoutUnit, this gives the delay passed to the scheduler, after which the
     * completer is cancelled.
     */
    protected final long timeout;
    protected final TimeUnit timeoutUnit;

    /**
     * The settings methods write into this runner's fields, and every run reads the compiled
     * query, view, parameters and dictionarization flag from it.
     */
    protected final AQueryRunner underlying;

    /**
     * @param underlying the underlying query runner
     * @param timeout the duration of the timeout
     * @param timeoutUnit the unit of the timeout duration
     */
    protected AQueryRunnerWithTimeout(final AQueryRunner underlying, final long timeout, final TimeUnit timeoutUnit) {
        this.underlying = underlying;
        this.timeoutUnit = timeoutUnit;
        this.timeout = timeout;
    }

    @Override
    public IQueryRunner.ITimeoutCursorRunner withParameters(@NonNull final Map<String, Object> parameters) {
        // The map is copied, so later changes to the caller's map do not reach the query.
        this.underlying.parameters = new HashMap<>(parameters);
        return this;
    }

    @Override
    public IQueryRunner.ITimeoutCursorRunner withoutParameters() {
        this.underlying.parameters = ICompiledQuery.WITHOUT_PARAMETER;
        return this;
    }

    @Override
    public IQueryRunner.ITimeoutCursorRunner withDictionarizedValues() {
        this.underlying.dictionarizedValues = true;
        return this;
    }

    @Override
    public ICursor run() throws TimeoutException {
        return this.runCursor();
    }

    @Override
    public IQueryRunner.ICompletionRunner withAcceptor(final IPartitionedResultAcceptor acceptor) {
        // The inner runner is bound to this wrapper, so it uses the same timeout and underlying
        // settings.
        return new QueryRunnerWithAcceptor(acceptor);
    }

    protected ICursor runCursor() {
        final DatastoreQueryHelper.CursorCreator creator =
                new DatastoreQueryHelper.CursorCreator(this.underlying.compiledQuery, this.underlying.dictionarizedValues);
        final CompletionSync sync = new CompletionSync();
        // The creator receives the partitions as the acceptor. The cursor is only complete after
        // invoke returns, so getCursor must come after it.
        this.runQuery(sync, creator);
        sync.invoke();
        return creator.getCursor();
    }

    protected ICompletionSync runQuery(final IPartitionedResultAcceptor acceptor) {
        final CompletionSync completer = new CompletionSync();
        this.runQuery(completer, acceptor);
        completer.compute();

        return completer;
    }

    protected void runQuery(final CancellableCountedCompleter<?> completer,
            final IPartitionedResultAcceptor acceptor) {

        // The timer is started before the task is even created, so the time spent submitting the
        // query counts toward the timeout.
        final ScheduledFuture<?> scheduledTimeout = this.scheduleTimeout(completer);

        // The extra pending count stands for the forked task, so the completer cannot complete
        // before the query has been submitted.
        completer.addToPendingCount(1);
        final ForkJoinTask<?> task = CancellableCountedRunnable.running(completer, r -> {
            try {
                this.underlying.compiledQuery.submit(completer,
                        this.underlying.getView(),
                        acceptor,
                        this.underlying.parameters,
                        this.underlying.dictionarizedValues);
            } catch (final Throwable t) {
                // Any throwable raised while submitting completes the completer exceptionally
                // instead of escaping the task, so whoever waits on the completer sees the error.
                completer.completeExceptionally(t);
            }
        });
        // A timeout is scheduled only for a cancellable completer. When the completer is
        // interrupted, for example by the timeout, the forked task is cancelled too.
        if (scheduledTimeout != null) {
            completer.getInterruptor().registerCallbackOnInterruption(() -> task.cancel(true));
        }
        task.fork();
    }

    private ScheduledFuture<?> scheduleTimeout(final CountedCompleter<?> completer) {
        // The parameter type is the general CountedCompleter, so this check guards the cast in the
        // scheduled action. A null result means no timeout is scheduled.
        if (!(completer instanceof CancellableCountedCompleter)) return null;

        return VallarelPools.getSchedulerService().schedule(
                () -> {
                    // The duration is truncated to whole seconds, so a 1500 ms timeout is reported
                    // as PT1S and anything under a second as PT0S.
                    final String message = MessageUtil.formMessage(
                        "Query timed out {0}: {1}",
                            Duration.ofSeconds(this.timeoutUnit.toSeconds(this.timeout)).toString(),
                            this.underlying.compiledQuery
                    );
                    ((CancellableCountedCompleter<?>) completer)
                            .cancel(new TimeoutException(message));
                },
                this.timeout,
                this.timeoutUnit);
    }

    protected class QueryRunnerWithAcceptor implements IQueryRunner.ICompletionRunner {

        protected IPartitionedResultAcceptor acceptor;

        public QueryRunnerWithAcceptor(final IPartitionedResultAcceptor acceptor) {
            this.acceptor = acceptor;
        }

        @Override
        public ICompletionSync run() {
            return AQueryRunnerWithTimeout.this.runQuery(this.acceptor);
        }

        @Override
        public void runAsync(final CountedCompleter<?> completer) {
            // Flush pending changes before running the query
            try {
                // Pending changes are flushed first so that the query sees them. If the flush
                // fails, the error is wrapped with the store name and the query is not submitted.
                AQueryRunnerWithTimeout.this.flush();
            } catch (final Throwable e) {
                throw new IxdaRoRuntimeException(
                        "A problem occurred while trying to flush the transaction in the store "
                                + AQueryRunnerWithTimeout.this.underlying.compiledQuery.getOriginatingQuery()
                                                                                          .getStoreName(),
                        e);
            }

            // The caller must pass a CancellableCountedCompleter; any other completer fails this
            // cast with a ClassCastException.
            AQueryRunnerWithTimeout.this.runQuery((CancellableCountedCompleter<?>) completer, this.acceptor);
        }
    }
}
