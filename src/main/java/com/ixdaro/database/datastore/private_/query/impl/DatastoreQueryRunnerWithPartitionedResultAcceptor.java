/*
 * Runs a compiled datastore query against a store or version and feeds its partitioned results to
 * an acceptor, for the list, distinct and aggregate query builders. runAsync opens a tracing span
 * tagged with the query type and description, plus the epoch id when the view is a version. It
 * wraps the caller's completer in an observability completer registered as its child. It then
 * either runs the query on the calling thread or submits it, in which case it may also schedule a
 * timeout cancellation. run() drives runAsync with a fresh CompletionSync.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.datastore.internal.IDatastoreVersion;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.tech.chunks.internal.pool.impl.VallarelPools;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.context.Scope;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.AllArgsConstructor;

/**
 * This class will run various query types on Datastore. It requires an {@link IPartitionedResultAcceptor acceptor}
 * and a {@link CompiledQuery query} to run.
 **/
@AllArgsConstructor
public final class DatastoreQueryRunnerWithPartitionedResultAcceptor implements
		IListQueryBuilder.IListQueryBuilderWithAcceptor,
		IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor,
		IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor {

	/** The acceptor to use when running the query. */
	private final IPartitionedResultAcceptor partitionedResultAcceptor;

	/** The store or version on which the query will run. */
	private final IDatastoreView datastoreView;

	/** Holds the parameters needed to run a query. */
	private final QueryParameters queryParameters;

	/** A query "ready to be run" once we have specified the acceptor. */
	private final CompiledQuery compiledQuery;

	/** The tags of the query. */
	private final Map<String, String> queryTags;

	/** The type of the query. */
	private final String queryType;

	/** The description of the query. */
	private final String queryDescription;

	@Override
	public DatastoreQueryRunnerWithPartitionedResultAcceptor withDictionarizedValues() {
		// The flag is stored on the shared parameters object, so it affects every later run from
		// this runner and must be set before run or runAsync.
		this.queryParameters.setDictionarizedValues(true);
		return this;
	}

	@Override
	public ICompletionSync run() {
		// The sync acts as the parent completer for runAsync, and compute is called on it before
		// it is returned.
		final CompletionSync sync = new CompletionSync();
		runAsync(sync);
		sync.compute();
		return sync;
	}

	@Override
	public void runAsync(CountedCompleter<?> completer) {
		// start span here
		// @formatter:off
		SpanBuilder spanBuilder = ObservabilityUtil.buildSpanNotStarted(
				Span.current(),
						"Database query",
						this.queryTags)
				.setAttribute("database", "datastore")
				.setAttribute("query.type", this.queryType)
				.setAttribute("query", this.queryDescription);
		// Only a version carries an epoch id, so a plain store view produces a span without the
		// epoch-id attribute.
		if (this.datastoreView instanceof IDatastoreVersion) {
			spanBuilder = spanBuilder.setAttribute("epoch-id", ((IDatastoreVersion) this.datastoreView).getEpochId());
		}
		// @formatter:on
		final Span span = spanBuilder.startSpan();
		// Wraps the caller's completer together with the store name, query type and started span,
		// so the query's completion is reported through this wrapper.
		final DatastoreQueryCompleterWithObservability completerWithObservability = new DatastoreQueryCompleterWithObservability(completer, compiledQuery.getOriginatingQuery().getStoreName(), queryType, span);

		// The wrapper is attached to the caller's completer before any work starts, so even an
		// immediate failure below lands on a completer the caller already tracks.
		CancellableCountedCompleterWithChildren.addChild(completer, completerWithObservability);

		// While the scope is open, the span is current for everything started here, including the
		// submitted query; the scope closes only after compute returns.
		try (final Scope scope = span.makeCurrent()) {
			// The inline path never schedules a timeout; only the submitted path can be cancelled
			// on a timer.
			if (queryParameters.isOnCurrentThread()) {
				runSingleThread(completerWithObservability, this.partitionedResultAcceptor);
			} else {
				doRunAsync(completerWithObservability, this.partitionedResultAcceptor);
			}
			completerWithObservability.compute();
		}
	}

	private void runSingleThread(CountedCompleter<?> handleToNotify, IPartitionedResultAcceptor partitionedResultAcceptor) {
		try {
			this.compiledQuery.run(this.datastoreView,
					partitionedResultAcceptor,
					this.queryParameters.getDynamicConditionParameters(),
					this.queryParameters.isDictionarizedValues());
		} catch (final Exception e) {
			// Failures are routed to the completer instead of being thrown, so the caller sees
			// them through completion rather than as an exception from runAsync.
			handleToNotify.completeExceptionally(e);
		}
	}

	private void doRunAsync(CancellableCountedCompleter<?> handleToNotify, IPartitionedResultAcceptor partitionedResultAcceptor) {
		submitAsyncQuery(handleToNotify, partitionedResultAcceptor);
		// The timeout is scheduled even if submission has already failed and completed the task
		// exceptionally.
		createScheduledCancellationTaskIfNecessary(handleToNotify);
	}

	private void submitAsyncQuery(CountedCompleter<?> handleToNotify, IPartitionedResultAcceptor partitionedResultAcceptor) {
		try {
			this.compiledQuery.submit(handleToNotify,
					this.datastoreView,
					partitionedResultAcceptor,
					this.queryParameters.getDynamicConditionParameters(),
					this.queryParameters.isDictionarizedValues());
		} catch (final Exception e) {
			handleToNotify.completeExceptionally(e);
		}
	}

	private void createScheduledCancellationTaskIfNecessary(CancellableCountedCompleter<?> queryTask) {
		final Duration timeout = queryParameters.getTimeout();

		if (timeout.isZero()) {
			return; // a zero timeout means no timeout
		}

		scheduleTaskTimeout(queryTask, timeout);
	}

	private void scheduleTaskTimeout(CancellableCountedCompleter<?> taskToCancel, Duration timeout) {
		// The delay uses full milliseconds, but the message truncates to whole seconds: a 1500 ms
		// timeout fires at 1500 ms and reports "after 1 seconds".
		VallarelPools.getSchedulerService().schedule(
				() -> taskToCancel.cancel(new TimeoutException(
						String.format("Datastore query %s has timed out after %s seconds.", queryDescription, timeout.toSeconds()))),
				timeout.toMillis(),
				TimeUnit.MILLISECONDS);
	}

}
