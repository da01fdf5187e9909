package com.ixdaro.database.bigquery.private_.query.multi.impl;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.bigquery.private_.query.BigqueryAggregatedQueryTask;
import com.ixdaro.database.bigquery.private_.query.BigqueryQueryTask;
import com.ixdaro.database.bigquery.private_.query.BigqueryQueryUtil;
import com.ixdaro.database.bigquery.private_.query.BigquerySqlUtil;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.UncompletingPartitionedAggregateAcceptor;
import com.ixdaro.database.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.internal.query.runner.DistinctRunnableQuery;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.multi.MultiStepQueryUtil;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordReader;
import com.google.cloud.bigquery.TableId;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Implementation of the {@link CountedCompleter} for a Bigquery multi-step aggregate query, i.e. an aggregated
 * query split into several partial sub-queries which are sent to Bigquery and whose partial results are sent to
 * the same acceptor.
 */
public class BigqueryMultiStepAggQueryTask extends CancellableCountedCompleterWithChildren<Void> {

	private static final long serialVersionUID = 600L;

	/** The {@link AggregateRunnableQuery} main query being executed (needs slicing). */
	private final transient AggregateRunnableQuery initialRunnableQuery;

	/** The {@link BigqueryDataVersion bigquery version} on which the query is being executed. */
	private final transient BigqueryDataVersion version;

	/** The {@link IPartitionedAggregateResultAcceptor acceptor} to which the result is sent. */
	private final transient IPartitionedAggregateResultAcceptor acceptor;

	/** The {@link Span} started for this query execution. */
	private transient Span span;

	/**
	 * The list of {@link FieldPath field paths} used for slicing the initial query.
	 */
	private transient List<FieldPath> splitFieldPaths;

	/** The {@link ComputedQueryWithNamedParameters} distinct query used for retrieving field values then splitting. */
	private transient ComputedQueryWithNamedParameters computedPreliminaryQuery;

	/**
	 * Constructor.
	 *
	 * @param parent               The parent task of this one.
	 * @param initialRunnableQuery The main query to split.
	 * @param version              The Bigquery version to be queried.
	 * @param acceptor             The acceptor for the results of the query.
	 */
	public BigqueryMultiStepAggQueryTask(
			CountedCompleter<?> parent,
			AggregateRunnableQuery initialRunnableQuery,
			final BigqueryDataVersion version,
			final IPartitionedAggregateResultAcceptor acceptor) {
		super(parent);
		this.initialRunnableQuery = initialRunnableQuery;
		this.version = version;
		this.acceptor = acceptor;
	}

	@Override
	protected void computeSafely() {
		// Tags and attributes go on the builder before startSpan, so they are present from the
		// start of the span.
		final SpanBuilder qExecutionSpanNoStartedYet = ObservabilityUtil.buildSpanNotStarted(
						this.parentSpan,
						"Database query",
						this.initialRunnableQuery.getQueryTags())
				.setAttribute("database", "bigquery")
				.setAttribute("query.type", "multi-step-aggregate");
		this.initialRunnableQuery.contributeQueryTags(qExecutionSpanNoStartedYet);
		this.span = qExecutionSpanNoStartedYet.startSpan();
		DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.fine(
				() -> "Executing query : " + this.initialRunnableQuery.describe());
		try (Scope ignored = this.span.makeCurrent()) {
			// Compute the split fields and distinct query.
			this.splitFieldPaths = MultiStepQueryUtil
					.resolveClusteringFields(this.initialRunnableQuery.getQuery(), this.version);

			// Must run after splitFieldPaths is set, because the preliminary distinct query is
			// built from those fields. Its result model is kept for reading the result table
			// later.
			this.computedPreliminaryQuery = computePreliminaryQuery();
			final var distinctQuery = this.computedPreliminaryQuery.getQuery();
			this.span.setAttribute("sql-query", distinctQuery.getSql())
					.setAttribute("sql-query-params", distinctQuery.getParameters().toString());

			// Prepare the preliminary distinct query, whose result creates the sub query tasks
			final BigqueryQueryTask task = BigqueryQueryUtil.prepareQueryTask(
					this,
					distinctQuery,
					this.version.getConfiguration(),
					this::processPreliminaryQueryResult,
					this.acceptor::completeExceptionally);
			// Registered as a child before it runs, so this task cannot complete before the
			// preliminary query has finished.
			addChild(task);

			// Fork the Bigquery task
			BigqueryQueryUtil.runBigqueryTask(task);
		}
	}

	/**
	 * Computes the list of aggregate slicings of the preliminary query's result and creates sub query tasks for running
	 * them on Bigquery.
	 *
	 * @param resultTableId The table storing the preliminary query's result.
	 */
	private void processPreliminaryQueryResult(TableId resultTableId) {
		final var resultProcessingSpan = ObservabilityUtil.buildSpanNotStarted(
				Span.current(),
				"Bigquery result Processing");

		// All sub-queries are built and registered before any is started, inside a dedicated
		// processing span.
		final List<BigqueryAggregatedQueryTask> queriesTasks = ObservabilityUtil.supplyInSpan(
				resultProcessingSpan,
				() -> computeSubQueries(resultTableId).stream()
						.map(this::createSubTask)
						.toList());
		// From a Bigquery pool thread the sub-tasks are forked directly; from any other thread
		// they are submitted to the Bigquery pool.
		if (BigqueryQueryUtil.inBigqueryPool()) {
			ConcurrencyUtils.smartForkAll(queriesTasks);
		} else {
			queriesTasks.forEach(BigqueryQueryUtil::submitBigqueryTask);
		}
	}

	private BigqueryAggregatedQueryTask createSubTask(AggregateRunnableQuery queries) {
		// Makes the query span current so each sub-task is parented to it rather than to the
		// processing span that is current here.
		try (final var ignored = this.span.makeCurrent()) {
			// Sub-tasks share the acceptor through an uncompleting wrapper. The acceptor is
			// completed once, by this task in onRegularCompletion, after every child has finished.
			final var queryTask = new BigqueryAggregatedQueryTask(
					this,
					queries,
					this.version,
					new UncompletingPartitionedAggregateAcceptor(this.acceptor));
			// Adding each sub-task as a child is what delays this task's completion until all
			// slices are done.
			addChild(queryTask);
			return queryTask;
		}
	}

	private List<AggregateRunnableQuery> computeSubQueries(final TableId resultTableId) {
		final List<List<Object>> slicingTuples = readSlicingTuples(resultTableId);
		// The number of sub-queries is bounded by the maxSubQueriesAllowedInMultiStepQuery
		// database setting.
		return MultiStepQueryUtil
				.computeSubQueries(
						version.getDatabaseSettings().maxSubQueriesAllowedInMultiStepQuery(),
						this.initialRunnableQuery,
						this.splitFieldPaths,
						slicingTuples);
	}

	/**
	 * Read the list of slicing values from a distinct result table.
	 */
	private List<List<Object>> readSlicingTuples(final TableId resultTableId) {
		try (final ICursor cursor = BigqueryQueryUtil.createCursorFromTable(
				this.version.getConfiguration().getBigquery(),
				this.computedPreliminaryQuery.getResultModel(),
				resultTableId,
				false)) {
			// Every distinct tuple is copied into memory before the cursor closes. An empty result
			// table gives an empty list.
			return StreamUtil.toStream(cursor).map(IRecordReader::toList).toList();
		}
	}

	/**
	 * Computes the preliminary query for retrieving the values used to slice on clustering fields.
	 */
	private ComputedQueryWithNamedParameters computePreliminaryQuery() {
		final DistinctRunnableQuery distinctQuery = MultiStepQueryUtil.preparePreliminaryQuery(
				this.version,
				this.initialRunnableQuery,
				this.splitFieldPaths);
		return BigquerySqlUtil.compute(this.version, distinctQuery.toUnifiedApiQuery());
	}

	@Override
	protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
		// If completing the acceptor fails, the failure is reported through the exceptional path,
		// which also ends the span, and is then rethrown.
		try {
			super.onRegularCompletion(caller);
			this.acceptor.complete();
		} catch (Throwable t) {
			doExceptionalCompletion(t);
			throw t;
		}
		// Only reached on success. The span is null if computeSafely never ran.
		if (this.span != null) {
			this.span.end();
		}
	}

	@Override
	public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
		// The acceptor is notified of the failure before it is propagated to the parent.
		doExceptionalCompletion(ex);
		return super.onExceptionalCompletion(ex, caller);
	}

	private void doExceptionalCompletion(final Throwable ex) {
		this.acceptor.completeExceptionally(ex);
		if (this.span != null) {
			this.span
					.recordException(ex)
					.setStatus(StatusCode.ERROR)
					.end();
		}
	}

}
