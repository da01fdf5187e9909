/*
 * Runs one aggregate query against Clickhouse as a cancellable counted-completer task, traced with
 * an OpenTelemetry span. computeSafely turns the query into SQL for the data version, builds a
 * converter factory, and starts a child Clickhouse query task. That task's response callback
 * submits a converter child task on the connector executor. When the children are done,
 * onRegularCompletion completes the acceptor, records statistics and ends the span; failures
 * instead complete the acceptor exceptionally and end the span with an error status. The span
 * field is set in computeSafely and read by processResult and by both completion paths.
 */
package com.ixdaro.database.clickhouse.private_.query.agg;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.api.query.IPartitionedGenericResultAcceptor;
import com.ixdaro.database.clickhouse.private_.query.ClickhouseQueryTask;
import com.ixdaro.database.clickhouse.private_.query.ClickhouseQueryUtil;
import com.ixdaro.database.clickhouse.private_.query.ClickhouseResponse;
import com.ixdaro.database.clickhouse.private_.query.result.ResponseToAggregateQueryResultConverterTask;
import com.ixdaro.database.clickhouse.private_.query.result.ResponseToAggregateQueryResultConverterTaskFactory;
import com.ixdaro.database.clickhouse.private_.version.ClickhouseDataVersion;
import com.ixdaro.database.internal.ConnectorExecutorProvider;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.query.AggregateQueryResultStats;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.QueryErrorHandling;
import com.ixdaro.database.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import java.util.concurrent.CountedCompleter;
import java.util.function.Supplier;

/**
 * Task that runs a <b>single</b> aggregate query on Clickhouse.
 *
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ClickhouseAggregatedQueryTask extends CancellableCountedCompleterWithChildren<Void> {

	/** Serial UID */
	private static final long serialVersionUID = 60106L;

	/**
	 * Version of the DB at the beginning of the query.
	 */
	private final ClickhouseDataVersion version;
	/**
	 * Object that will receive the query result.
	 */
	private final IPartitionedAggregateResultAcceptor acceptor;
	/**
	 * Query to run.
	 */
	private final AggregateRunnableQuery aggregateQuery;
	/**
	 * Execution statistics.
	 */
	private final AggregateQueryResultStats stats;
	/**
	 * Tracing span
	 */
	private Span span;

	public ClickhouseAggregatedQueryTask(
			final CountedCompleter<?> parent,
			final ClickhouseDataVersion version,
			final AggregateRunnableQuery aggregateQuery,
			final IPartitionedAggregateResultAcceptor acceptor
	) {
		// The raw cast lets any parent completer be used, which is why the class suppresses
		// raw-type and unchecked warnings.
		super((CountedCompleter) parent);
		this.version = version;
		this.aggregateQuery = aggregateQuery;
		this.acceptor = acceptor;
		// Stats belong to this task: processResult hands them to each converter task, and
		// onRegularCompletion logs them.
		this.stats = new AggregateQueryResultStats();
	}

	@Override
	protected void computeSafely() {

		// Start tracing the query
		SpanBuilder spanBuilder = ObservabilityUtil
				.buildSpanNotStarted(this.parentSpan, "Database query", this.aggregateQuery.getQueryTags())
				.setAttribute("database", "clickhouse")
				.setAttribute("query.type", this.aggregateQuery.getType());

		// Add custom tags if defined
		this.aggregateQuery.contributeQueryTags(spanBuilder);
		// Custom tags are contributed before startSpan, while the builder can still take
		// attributes; the span is kept in a field for the completion callbacks.
		this.span = spanBuilder.startSpan();

		// The supplier defers describe() until FINE logging is actually enabled.
		DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.fine(() -> "Executing query : " + this.aggregateQuery.describe());

		// The span is current only while the query is computed and submitted; the scope closes
		// when this method returns, not when the query ends.
		try (Scope s = this.span.makeCurrent()) {

			ComputedQueryWithNamedParameters computedQuery;
			// Any failure while computing the SQL is rethrown with the query description, so the
			// error names the query.
			try {
				computedQuery = ClickhouseQueryUtil.compute(this.version, this.aggregateQuery.toUnifiedApiQuery());
			} catch (final Exception e) {
				throw new IxdaRoRuntimeException("Failed to compute the query:" + this.aggregateQuery.describe(), e);
			}
			ExecutableQueryWithNamedParameters sqlQuery = computedQuery.getQuery();
			// Recording the SQL and its parameters on the span lets a trace show exactly what was
			// sent.
			this.span.setAttribute("sql-query", sqlQuery.getSql())
					.setAttribute("sql-query-params", sqlQuery.getParameters().toString());

			// This span is not started here; it is handed to runInSpan, which processes the
			// response inside it.
			final SpanBuilder resultProcessingSpan = ObservabilityUtil.buildSpanNotStarted(this.span, "Clickhouse result Processing");

			// Wall time starts just before the Clickhouse task is prepared, and
			// onRegularCompletion sets the end, so the measure covers both retrieval and
			// conversion.
			this.stats.setWallTimeStart(System.nanoTime());
			this.stats.addTask();

			// Chunk size, size tracker and partitioning come from the query; the SQL is passed as
			// a supplier so the error handling can show it in logs.
			final ResponseToAggregateQueryResultConverterTaskFactory responseConverterFactory = getResponseConverterFactory(
					this.acceptor,
					computedQuery.getResultModel(),
					this.aggregateQuery.getQuery().getChunkSize(),
					this.aggregateQuery.getSizeTracker(),
					this.aggregateQuery.getQuery().getPartitioning(),
					sqlQuery::getSql
			);

			// This task is the parent of the query task; responses are processed inside the result
			// processing span, and failures go straight to the acceptor.
			final ClickhouseQueryTask queryTask =
					ClickhouseQueryUtil.prepareQueryTask(
							this,
							this.version.getConfiguration(),
							computedQuery,
							response -> ObservabilityUtil.runInSpan(resultProcessingSpan, () -> processResult(response, responseConverterFactory)),
							((IPartitionedGenericResultAcceptor) this.acceptor)::completeExceptionally
					);
			// The query task is registered as a child before it is run, so this task already knows
			// it before it can complete.
			this.addChild(queryTask);
			ClickhouseQueryUtil.runClickhouseTask(queryTask);
		}
	}

	// Runs once the children are done: the base completion logic first, then the acceptor is told
	// the result is complete.
	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		try {
			super.onRegularCompletion(caller);
			this.acceptor.complete();
		} catch (Throwable t) {
			// If either step throws, the acceptor gets the error and the span is closed with an
			// error status before the throwable is rethrown, so the stats are not recorded.
			this.doExceptionalCompletion(t);
			throw t;
		}

		// This point is reached only on success; the end time closes the wall-time window opened
		// in computeSafely.
		this.stats.setWallTimeEnd(System.nanoTime());
		DatabaseLoggerConstants.QUERY_HANDLING_LOGGER.fine(() -> "Query processing statistics : " + this.stats);
		// The stats go both to the handling log and onto the span before it ends.
		this.span.setAttribute("sql-agg-query-processing-stats", this.stats.toString());
		this.span.end();
	}

	@Override
	public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
		// The acceptor and the span are handled first, then the base class decides what to return.
		this.doExceptionalCompletion(ex);
		return super.onExceptionalCompletion(ex, caller);
	}

	/**
	 * Complete the acceptor exceptionally and close the tracing span.
	 * @param ex The exception to complete the acceptor with.
	 */
	private void doExceptionalCompletion(Throwable ex) {
		this.acceptor.completeExceptionally(ex);
		// The span is null when the failure comes before computeSafely has started it.
		if (this.span != null) {
			this.span.recordException(ex).setStatus(StatusCode.ERROR).end();
		}
	}

	/**
	 * Process the Clickhouse retrieval response.
	 *
	 * @param response          The Clickhouse response.
	 * @param taskFactory The factory of the task converting the response.
	 */
	private void processResult(
			final ClickhouseResponse response,
			final ResponseToAggregateQueryResultConverterTaskFactory taskFactory
	) {
		// Each response gets its own converter task, with this task as parent and sharing this
		// task's stats.
		final ResponseToAggregateQueryResultConverterTask task = taskFactory.create(
				this,
				response,
				this.stats
		);
		// The converter task is registered as a child before it is submitted, as with the query
		// task.
		this.addChild(task);
		ConnectorExecutorProvider.INSTANCE.submitTask(task);
		// Response statistics are built once for the log, only when FINE is enabled, and again for
		// the span attribute.
		DatabaseLoggerConstants.QUERY_HANDLING_LOGGER.fine(() -> "Query statistics : " + ClickhouseQueryUtil.ResponseStats.of(response));
		this.span.setAttribute("clickhouse-response-statistics", ClickhouseQueryUtil.ResponseStats.of(response).toString());
	}

	// Partition ids are looked up through the query's partitioning, and the error handling shows
	// the SQL from the supplier.
	private static ResponseToAggregateQueryResultConverterTaskFactory getResponseConverterFactory(
			IPartitionedAggregateResultAcceptor acceptor,
			SqlResultModel resultModel,
			int chunkSize,
			Supplier<? extends IRetrievalResultTracker> trackerSupplier,
			IPartitioning resultPartitioning,
			Supplier<String> queryToDisplayInLogs) {
		return new ResponseToAggregateQueryResultConverterTaskFactory(
				resultModel,
				chunkSize,
				trackerSupplier,
				resultPartitioning::getPartitionId,
				acceptor,
				new QueryErrorHandling.DisplayQuerySqlErrorHandling(queryToDisplayInLogs)
		);
	}
}
