/*
 * Executes one prepared ClickHouse request as a cancellable counted completer. computeSafely opens
 * a tracing span and calls doCompute, which starts the request and attaches a timeout, an
 * interruption callback and a completion handler to the returned future. The handler either stores
 * the response or interrupts with a translated exception, then completes the task in the
 * ClickHouse thread pool. The completion hooks pass the result or the failure to the optional
 * callbacks and end the span. The span is created only in computeSafely, which is why the
 * exceptional hook checks it for null.
 */
package com.ixdaro.database.clickhouse.private_.query;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.clickhouse.internal.ClickhouseConfiguration;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Completer that asynchronously performs a Clickhouse request, checking for interruptions and
 * looking up for and respecting the query timeout.
 */
public final class ClickhouseQueryTask extends CancellableCountedCompleter<ClickhouseResponse> {

  /**
   * This is the prefix for wrapped failures other than timeouts; the query's string form is
   * appended after it.
   */
  private static final String ERROR_MESSAGE = "Failed to run SQL query on ClickHouse :  ";

  /** Configuration. */
  private final ClickhouseConfiguration config;

  /** Request to perform. */
  private final ClickhouseRequest request;

  /** Query to perform. */
  private final ComputedQueryWithNamedParameters computedQuery;

  /** Callback to notify of the regular completion. */
  @Nullable private final Consumer<ClickhouseResponse> regularCompletion;

  /** Callback to notify of the exceptional completion. */
  @Nullable private final Consumer<Throwable> exceptionalCompletion;

  /** The result. */
  private ClickhouseResponse response;

  /** The observability span representing this task. */
  private transient Span span;

  ClickhouseQueryTask(
      final CountedCompleter<?> parent,
      final ClickhouseConfiguration config,
      final ClickhouseRequest request,
      final ComputedQueryWithNamedParameters computedQuery,
      @Nullable final Consumer<ClickhouseResponse> regularCompletion,
      @Nullable final Consumer<Throwable> exceptionalCompletion) {
    // The parent passed here is the completer that is notified when this task completes.
    super(parent);
    this.config = config;
    this.request = request;
    this.computedQuery = computedQuery;
    this.regularCompletion = regularCompletion;
    this.exceptionalCompletion = exceptionalCompletion;
  }

  @Override
  protected void computeSafely() {
    // The extra pending count keeps the task open after computeSafely returns, because the
    // response arrives later on the future; the completeInPool call in doCompute's handler
    // balances it.
    addToPendingCount(1);
    // parentSpan is inherited from the base class. Both the SQL text and its parameters are
    // recorded on the span.
    this.span =
        ObservabilityUtil.buildSpanNotStarted(parentSpan, "Clickhouse query task")
            .setAttribute("sql-query", this.computedQuery.getQuery().getSql())
            .setAttribute("sql-query-params", this.computedQuery.getQuery().getParameters().toString())
            .startSpan();
    DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.fine(() -> "Executing query : " + this.computedQuery.getQuery());

    // Keeping the span current while the request is issued makes any spans created there its
    // children.
    try (final Scope scope = span.makeCurrent()) {
      doCompute();
    }
  }

  private void doCompute() {
    // The request is started before the timeout and callbacks are attached, so the clock for
    // orTimeout starts slightly after sending.
    final CompletableFuture<ClickhouseResponse> responseFuture = request.execute();
    final Duration timeout = getSqlQuery().getTimeout();
    // toMillis truncates, so a timeout of 1.9 ms becomes 1 ms and anything under 1 ms becomes 0.
    if (timeout != null) {
      // Applied with millisecond precision. orTimeout completes this same future with a
      // TimeoutException.
      responseFuture.orTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }
    getInterruptor()
        .registerCallbackOnInterruption(
            () -> {
              // A future that completed successfully is left alone; one still running, or already
              // failed, is cancelled and the interruption helper is given the request's query id.
              if (!responseFuture.isDone() || responseFuture.isCompletedExceptionally()) {
                responseFuture.cancel(false);
                ClickhouseQueryUtil.getQueryInterruptionCallback(config, request.getQueryId());
              }
            });
    // whenComplete may run on whichever thread finished the future, such as the client or the
    // timeout scheduler, which is why completion is handed back to the ClickHouse pool below.
    responseFuture.whenComplete(
        (result, exception) -> {
          try {
            if (exception == null) {
              // The stored response is what getRawResult returns to onRegularCompletion and to
              // ClickhouseQueryToCursorTask.
              response = result;
            } else {
              DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.log(
                  Level.SEVERE,
                  () -> "Exception executing query : query=" + getSqlQuery() + " exception=" +
                      ExceptionUtils.getStackTrace(exception));
              // For example, an orTimeout expiry arrives here as a TimeoutException and is
              // replaced with one carrying the timeout message; any other failure is wrapped with
              // ERROR_MESSAGE.
              final Exception processedException = processThrowable(exception, request, getSqlQuery());
              getInterruptor().interrupt(processedException);
            }
          } catch (final Exception surException) {
            handleSurException(exception, surException);
          }
          // This is reached on both the success and failure paths, so the pending count added in
          // computeSafely is always released.
          ConcurrencyUtils.completeInPool(ClickhouseQueryUtil.THREAD_POOL, this);
        });
  }

  private void handleSurException(Throwable exception, Exception surException) {
    DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.log(
        Level.SEVERE,
        () -> "Exception handling exception : handledException=" + ExceptionUtils.getStackTrace(exception)
            + " exception=" + ExceptionUtils.getStackTrace(surException));
    // The raw exception is used here because translating it may be the step that failed.
    getInterruptor().interrupt(exception);
  }

  @Override
  public ClickhouseResponse getRawResult() {
    // This stays null until the success branch of the completion handler has run.
    return response;
  }

  @Override
  protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
    super.onRegularCompletion(caller);

    if (this.regularCompletion != null) {
      // The callback runs inside the task's span so that its work is attributed to it.
      try (final Scope scope = span.makeCurrent()) {
        this.regularCompletion.accept(getRawResult());
      }
    }

    span.end();
  }

  @Override
  public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
    // The span can be null if the task fails or is cancelled before computeSafely has run.
    if (this.span != null) {
      this.span.recordException(ex).setStatus(StatusCode.ERROR).end();
    }

    if (this.exceptionalCompletion != null) {
      this.exceptionalCompletion.accept(ex);
    }
    // Returning true lets CountedCompleter propagate the exception to this task's completer.
    return true;
  }

  /**
   * Returns the SQL query.
   *
   * @return the SQL query
   */
  public ExecutableQueryWithNamedParameters getSqlQuery() {
    return this.computedQuery.getQuery();
  }

  /**
   * Returns the result model.
   *
   * @return the result model
   */
  public SqlResultModel getResultModel() {
    return this.computedQuery.getResultModel();
  }

  private static Exception processThrowable(
      final Throwable ex,
      final ClickhouseRequest request,
      final ExecutableQueryWithNamedParameters sqlQuery) {
    // A timeout produces a new TimeoutException that keeps only the built message, not the
    // original as its cause; every other throwable is kept as the cause of an
    // IxdaRoRuntimeException.
    if (ex instanceof TimeoutException) {
      final Duration timeout = sqlQuery.getTimeout();
      final String message =
          DatabaseQueryUtil.getQueryTimeoutMessage(timeout, sqlQuery, request.getQueryId());
      return new TimeoutException(message);
    } else {
      return new IxdaRoRuntimeException(ERROR_MESSAGE + sqlQuery, ex);
    }
  }
}
