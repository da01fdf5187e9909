package com.ixdaro.database.clickhouse.private_.query;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.api.query.IAsyncResultAcceptor;
import com.ixdaro.database.clickhouse.private_.version.ClickhouseDataVersion;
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

/**
 * Completer that asynchronously performs a Clickhouse request (by calling a {@link ClickhouseQueryTask}),
 * checking for interruptions and looking up for the query timeout. Notifies the associated
 * {@link IAsyncResultAcceptor} upon completion.
 *
 */
public class ClickhouseQueryToCursorTask<Q extends IRunnableQuery> extends CancellableCountedCompleterWithChildren<Void> {

  /** serial version UID */
  private static final long serialVersionUID = 60_109L;

  /** The runnable query to execute. */
  private final transient Q runnableQuery;

  /** The database version on which to execute the query. */
  private final transient ClickhouseDataVersion version;

  /** Result result acceptor to which notifications of result are delegated. */
  private final transient IAsyncResultAcceptor<ICursor> acceptor;

  /** {@code true} if results should be output with dictionarized values. */
  private final boolean dictionarizedValues;

  /** The observability span representing this task. */
  protected transient Span span;

  /** The underlying query task whose result needs to be processed. */
  private ClickhouseQueryTask queryTask;

  @SuppressWarnings({"unchecked", "rawtypes"})
  protected ClickhouseQueryToCursorTask(
      CountedCompleter<?> parent,
      Q runnableQuery,
      final ClickhouseDataVersion version,
      final IAsyncResultAcceptor<ICursor> acceptor,
      final boolean dictionarizedValues) {
    super(parent);
    this.runnableQuery = runnableQuery;
    this.version = version;
    this.acceptor = acceptor;
    this.dictionarizedValues = dictionarizedValues;
  }

  @Override
  protected void computeSafely() {
    // Setup OpenTelemetry tracing
    final SpanBuilder spanBuilder =
        ObservabilityUtil.buildSpanNotStarted(Span.current(), "Database query", runnableQuery.getQueryTags())
            .setAttribute("database", "clickhouse")
            .setAttribute("query.type", runnableQuery.getType());
    // Tags must be added before startSpan, which fixes the builder's attributes.
    runnableQuery.contributeQueryTags(spanBuilder);
    this.span = spanBuilder.startSpan();
    DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.fine(() -> "Executing query : " + runnableQuery.describe());

    // Convert the query to the unified Api query and then to Clickhouse's.
    try (final Scope scope = this.span.makeCurrent()) {
      // Compute query
      UnifiedApiQuery apiQuery = runnableQuery.toUnifiedApiQuery();
      // The SQL is computed on this task's thread, inside its span, before any request is sent.
      ComputedQueryWithNamedParameters computedQuery = ClickhouseQueryUtil.compute(version, apiQuery);

      ExecutableQueryWithNamedParameters sqlQuery = computedQuery.getQuery();
      span.setAttribute("sql-query", sqlQuery.getSql())
              .setAttribute("sql-query-params", sqlQuery.getParameters().toString());
      // This task is the parent. There is no regular-completion callback, because the result is
      // read from queryTask in onRegularCompletion. Child failures go straight to the acceptor.
      queryTask =
          ClickhouseQueryUtil.prepareQueryTask(
              this, version.getConfiguration(), computedQuery, null, acceptor::completeExceptionally);
      ObservabilityUtil.tagCurrentSpan(() -> queryTask.getSqlQuery().getTags());
      // The child is registered before it is started, so it is tracked as a child before it can
      // complete.
      addChild(queryTask);
      ClickhouseQueryUtil.runClickhouseTask(queryTask);
    }
  }

  @Override
  public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
    // The span is null if the failure came before computeSafely created it.
    if (this.span != null) {
      this.span.recordException(ex).setStatus(StatusCode.ERROR).end();
    }
    return super.onExceptionalCompletion(ex, caller);
  }

  @Override
  protected void onCancelledComputation(final Throwable throwable) {
    super.onCancelledComputation(throwable);
    // The acceptor is notified of the cancellation as well as the completer.
    this.acceptor.completeExceptionally(throwable);
  }

  @Override
  protected void onRegularCompletion(final CountedCompleter<?> unused) {
    // The child completed normally, so its response field has been set.
    ClickhouseResponse response = queryTask.getRawResult();
    processResult(response);
    if (span != null) {
      this.span.end();
    }
  }

  /**
   * Processes the given response, generating a cursor that is handled immediately by the acceptor.
   *
   * @param response the response to process
   */
  private void processResult(final ClickhouseResponse response) {
    final SpanBuilder resultProcessingSpan =
        ObservabilityUtil.buildSpanNotStarted(this.span, "Clickhouse result Processing");
    ObservabilityUtil.runInSpan(
        resultProcessingSpan,
        () -> {
          doProcessResult(response);
        });
    DatabaseLoggerConstants.QUERY_HANDLING_LOGGER.fine(() -> "Query statistics : " + ClickhouseQueryUtil.ResponseStats.of(response));
    // Statistics are attached after the acceptor has processed the result.
    this.span.setAttribute("clickhouse-response-statistics", ClickhouseQueryUtil.ResponseStats.of(response).toString());
  }

  private void doProcessResult(final ClickhouseResponse response) {
    // The cursor is closed as soon as onResult and complete return, so the acceptor must consume
    // it inside onResult.
    try (final ICursor cursor =
        ClickhouseQueryUtil.createDictionaryCursor(
            response, queryTask.getResultModel(), dictionarizedValues)) {
      acceptor.onResult(cursor);
      acceptor.complete();
    } catch (final Exception e) {
      // The acceptor is told of the failure first. The exception is then rethrown wrapped with the
      // SQL query.
      acceptor.completeExceptionally(e);
      throw QueryExceptionUtil.wrapResultProcessingException(queryTask.getSqlQuery(), e);
    } finally {
      // Release the response
      if (!response.isClosed()) {
        // The response is released on every path, unless creating or closing the cursor already
        // closed it.
        response.close();
      }
    }
  }

}
