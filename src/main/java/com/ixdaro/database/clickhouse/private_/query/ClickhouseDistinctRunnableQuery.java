/*
 * Runs a distinct query against a Clickhouse data version, either on the calling thread or as a
 * task handed to a Clickhouse executor together with a result acceptor. The synchronous path
 * validates the query, opens a tracing span, computes SQL with named parameters, runs it and wraps
 * the response in a dictionary cursor. The timeout set through withTimeout is stored on the
 * instance and read only later, so it must be set before running.
 */
package com.ixdaro.database.clickhouse.private_.query;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IAsyncResultAcceptor;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.clickhouse.private_.version.ClickhouseDataVersion;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.query.DatabaseQueryCompleterWithObservability;
import com.ixdaro.database.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.internal.query.QueryUtil;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.query.runner.DistinctRunnableQuery;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.SqlQueryValidationUtil;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.records.api.ICursor;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountedCompleter;

import lombok.RequiredArgsConstructor;

/**
 * A runnable query that returns all distinct value tuples for the {@link #query requested} list of
 * columns stored in clickhouse.
 */
@RequiredArgsConstructor
public class ClickhouseDistinctRunnableQuery
    implements IDistinctQueryBuilder.IDistinctQueryRunner,
        IDistinctQueryBuilder.IDistinctQueryRunnerWithTimeout {

  /**
   * Passed as the same flag to the synchronous cursor and to the asynchronous task, so both paths
   * build their cursors alike.
   */
  private static final boolean DICTIONARIZED_VALUES = false;

  /** {@link ClickhouseDataVersion Version} on which the query will be run. */
  private final ClickhouseDataVersion version;

  /** The query to execute. */
  private final DistinctQuery query;

  /** Query parameters. */
  private final Map<String, Object> operands;

  /**
   * Null until withTimeout is called; it is read when the query is computed or a task is built,
   * not when it is set.
   */
  @Nullable private Duration timeout;

  /**
   * Mutates this runner and returns it, so one instance serves as both runner interfaces.
   */
  @Override
  public IDistinctQueryBuilder.IDistinctQueryRunnerWithTimeout withTimeout(final Duration timeout) {
    this.timeout = timeout;
    return this;
  }

  @Override
  public ICursor run() {
    // Taken before validation, so the reported duration covers checks, SQL generation and
    // execution.
    final long start = System.nanoTime();
    SqlQueryValidationUtil.checkQuery(query, version.getDatabaseSchema());
    final SpanBuilder spanBuilder =
        ObservabilityUtil.buildSpanNotStarted(Span.current(), "Database query", query.getQueryTags())
            .setAttribute("database", "clickhouse")
            .setAttribute("query.type", "distinct");
    // Tags are added while the span is still a builder, before startSpan is called.
    QueryUtil.contributeQueryTags(query, spanBuilder);
    final Span span = spanBuilder.startSpan();
    DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.fine(
        () -> "Executing query : " + query.describe());
    // Making the span current lets spans opened during execution nest under it; try-with-resources
    // closes the scope before the catch and finally blocks run.
    try (final Scope scope = span.makeCurrent()) {
      final ICursor result = doRun();
      ObservabilityUtil.sendQueryMetrics(start, true, "distinct", query.getBaseTable());
      return result;
    } catch (final Exception ex) {
      span.recordException(ex).setStatus(StatusCode.ERROR);
      ObservabilityUtil.sendQueryMetrics(start, false, "distinct", query.getBaseTable());
      throw ex;
    } finally {
      // Ends the span on success and on failure alike.
      span.end();
    }
  }

  private ICursor doRun() {
    // computeQuery repeats the schema check, then turns query, operands and timeout into a unified
    // query and SQL with named parameters.
    final ComputedQueryWithNamedParameters computedQuery = computeQuery(version, query);
    final ClickhouseResponse response =
        ClickhouseQueryUtil.runQuery(version.getConfiguration(), computedQuery);
    return ClickhouseQueryUtil.createDictionaryCursorWrapException(
        response, computedQuery, DICTIONARIZED_VALUES);
  }

  /**
   * Delegates to run, which already executes on the calling thread.
   */
  @Override
  public ICursor runCurrentThread() {
    return this.run();
  }

  @Override
  public IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor withAcceptor(
      IAsyncResultAcceptor<ICursor> acceptor) {
    // Each call returns a new builder capturing this runner and the given acceptor.
    return new IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor() {

      @Override
      public ICompletionSync run() {
        // The utility receives a factory that builds the task from the completer it supplies, plus
        // the function used to submit that task to Clickhouse.
        return DatabaseQueryUtil.runQueryInThreadAndBlock(
            (completer) -> buildTask(completer, acceptor), ClickhouseQueryUtil::submitClickhouseTask);
      }

      @Override
      public void runAsync(final CountedCompleter<?> completer) {
        final ClickhouseQueryToCursorTask<DistinctRunnableQuery> queryTask = buildTask(completer, acceptor);
        // Raising the pending count before submitting keeps the parent completer from completing
        // until this task signals its own completion.
        completer.addToPendingCount(1);
        ClickhouseQueryUtil.submitClickhouseTask(queryTask);
      }
    };
  }

  /**
   * The completer is wrapped with the base table and the "distinct" query type for observability;
   * the task gets a new DistinctRunnableQuery holding the query, operands and current timeout
   * rather than SQL computed here.
   */
  ClickhouseQueryToCursorTask<DistinctRunnableQuery> buildTask(final CountedCompleter<?> completer,
      final IAsyncResultAcceptor<ICursor> acceptor) {
    final DatabaseQueryCompleterWithObservability databaseQueryCompleterWithObservability =
        new DatabaseQueryCompleterWithObservability(
            (CountedCompleter) completer, query.getBaseTable(), "distinct");
    return new ClickhouseQueryToCursorTask<>(databaseQueryCompleterWithObservability,
        new DistinctRunnableQuery(query, operands, timeout), version, acceptor, DICTIONARIZED_VALUES);
  }

  private ComputedQueryWithNamedParameters computeQuery(
      final ClickhouseDataVersion version, final DistinctQuery query) {
    SqlQueryValidationUtil.checkQuery(query, version.getDatabaseSchema());
    // The timeout travels inside the unified query, so a null timeout is passed on as is.
    final UnifiedApiQuery apiQuery = UnifiedApiQuery.from(query, operands, timeout);
    return ClickhouseQueryUtil.compute(version, apiQuery);
  }
}
