/*
 * Turns a runnable query into BigQuery SQL, runs it through a child BigqueryQueryTask, and hands
 * the resulting table to an asynchronous acceptor as a cursor. computeSafely opens a span,
 * computes the SQL and its result model, and starts the child. When the child finishes, this
 * task's regular completion reads the interim table id from the child and builds the cursor.
 * Failures reach the acceptor through the child's exceptional consumer, through processResult, or
 * through cancellation.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.api.query.IAsyncResultAcceptor;
import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.query.QueryExceptionUtil;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.query.runner.IRunnableQuery;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.records.api.ICursor;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import java.util.concurrent.CountedCompleter;

/** Task that prepares and executes a query on Bigquery. */
public class BigqueryQueryToCursorTask<Q extends IRunnableQuery> extends CancellableCountedCompleterWithChildren<Void> {

  private final transient Q runnableQuery;
  private final transient BigqueryDataVersion version;
  private final boolean dictionarizedValues;
  private final transient IAsyncResultAcceptor<ICursor> acceptor;
  protected transient Span span;
  /**
   * Set in computeSafely and read again in processResult, for the result model and for the SQL
   * used in error messages.
   */
  private transient ComputedQueryWithNamedParameters computedQuery;
  /**
   * Child task whose raw result, the interim table id, is read only after it has completed.
   */
  private BigqueryQueryTask queryTask;

  /**
   * Initialize the task to compute the given query.
   *
   * @param parent the parent task.
   * @param runnableQuery the query to execute.
   * @param version the version of the database to generate the SQL query for.
   * @param dictionarizedValues whether to dictionarize the values in the result.
   * @param acceptor the acceptor for the query result.
   */
  protected BigqueryQueryToCursorTask(CountedCompleter<?> parent, Q runnableQuery, BigqueryDataVersion version, boolean dictionarizedValues, IAsyncResultAcceptor<ICursor> acceptor) {
    super(parent);
    this.runnableQuery = runnableQuery;
    this.version = version;
    this.acceptor = acceptor;
    this.dictionarizedValues = dictionarizedValues;
  }

  @Override
  protected void computeSafely() {
    SpanBuilder spanBuilder = ObservabilityUtil.buildSpanNotStarted(
        this.parentSpan,
        "Database query",
        this.runnableQuery.getQueryTags()
      )
      .setAttribute("database", "bigquery")
      .setAttribute("query.type", this.runnableQuery.getType());
    this.runnableQuery.contributeQueryTags(spanBuilder);
    this.span = spanBuilder.startSpan();
    DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.fine(() -> "Executing query : " + this.runnableQuery.describe());
    try (Scope scope = this.span.makeCurrent()) {
      UnifiedApiQuery apiQuery = this.runnableQuery.toUnifiedApiQuery();
      this.computedQuery = BigquerySqlUtil.compute(this.version, apiQuery);
      ExecutableQueryWithNamedParameters sqlQuery = this.computedQuery.getQuery();
      this.span
        .setAttribute("sql-query", sqlQuery.getSql())
        .setAttribute("sql-query-params", sqlQuery.getParameters().toString());
      // No regular-completion consumer is passed because the result is consumed in this task's
      // onRegularCompletion. The child's failures go straight to the acceptor.
      this.queryTask = BigqueryQueryUtil.prepareQueryTask(this, sqlQuery, version.getConfiguration(), null, this.acceptor::completeExceptionally);
      addChild(this.queryTask);
      BigqueryQueryUtil.runBigqueryTask(this.queryTask);
    }
  }

  @Override
  protected void onRegularCompletion(CountedCompleter<?> caller) {
    SpanBuilder acceptorSpan = ObservabilityUtil.buildSpanNotStarted(this.span, "Bigquery result Processing");
    // Result processing runs in its own span under the query span, and the query span is ended
    // only after it.
    ObservabilityUtil.runInSpan(acceptorSpan, this::processResult);
    this.span.end();
  }

  private void processResult() {
    try {
      ICursor cursor = BigqueryQueryUtil.createCursorFromTable(this.version.getConfiguration().getBigquery(),
        this.computedQuery.getResultModel(),
        this.queryTask.getRawResult(),
        this.dictionarizedValues
      );
      this.acceptor.onResult(cursor);
      this.acceptor.complete();
    } catch (Exception e) {
      // The acceptor is failed first, then the error is rethrown wrapped with the SQL query, so
      // this task also completes exceptionally.
      this.acceptor.completeExceptionally(e);
      throw QueryExceptionUtil.wrapResultProcessingException(this.computedQuery.getQuery(), e);
    }
  }

  @Override
  public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
    if (this.span != null) {
      // Ends the query span with the error before deferring to the parent class for propagation.
      this.span.recordException(ex).setStatus(StatusCode.ERROR).end();
    }
    return super.onExceptionalCompletion(ex, caller);
  }

  @Override
  protected void onCancelledComputation(Throwable t) {
    super.onCancelledComputation(t);
    // A cancelled computation also fails the acceptor, so it still receives a terminal call.
    this.acceptor.completeExceptionally(t);
  }
}
