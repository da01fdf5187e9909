/*
 * Runs a list query against ClickHouse, either synchronously returning a cursor or as an
 * asynchronous task that feeds a partitioned result acceptor. The fluent setters change fields on
 * this single instance. The objects returned by withAcceptor and withTimeout delegate back to that
 * same instance, so settings must be made before run or getListQueryTask reads them. The
 * synchronous path wraps doRun in a tracing span and success or failure metrics; doRun turns the
 * query, operands and timeout into SQL, sends it and wraps the response in a dictionary cursor.
 * The asynchronous path builds a ClickhouseQueryToCursorTask under an observability-wrapped
 * parent.
 */
package com.ixdaro.database.clickhouse.private_.query;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.api.query.IListQueryBuilder.IListQueryBuilderWithAcceptor;
import com.ixdaro.database.api.query.IListQueryBuilder.IListQueryRunner;
import com.ixdaro.database.api.query.IListQueryBuilder.IListQueryRunnerWithTimeout;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.ResultAcceptorWithoutPartitioningWrapper;
import com.ixdaro.database.clickhouse.private_.version.ClickhouseDataVersion;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.query.DatabaseQueryCompleterWithObservability;
import com.ixdaro.database.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.database.internal.query.QueryUtil;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.query.runner.ListRunnableQuery;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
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
import java.util.concurrent.TimeoutException;

import lombok.RequiredArgsConstructor;

/**
 * Implementation of {@link IListQueryRunner} for Clickhouse databases.
 *
 */
@RequiredArgsConstructor
public class ClickhouseListRunnableQuery implements IListQueryRunner {

  /** The current data version to use for processing the query. */
  private final ClickhouseDataVersion version;

  /** The query to process. */
  private final InternalListQuery query;

  /** The operands to use in query processing. */
  private final Map<String, Object> operands;

  /** {@code true} if dictionarized values should be output; {@code false} otherwise. */
  private boolean dictionarizedValues = false;

  /** The timeout of the query */
  @Nullable private Duration timeout;

  @Override
  public IListQueryRunner withDictionarizedValues() {
    // The flag can only be switched on. It is read at the moment SQL or a task is built, so a call
    // made after a task has been created does not affect that task.
    this.dictionarizedValues = true;
    return this;
  }

  @Override
  public IListQueryBuilderWithAcceptor withAcceptor(final IPartitionedResultAcceptor acceptor) {
    // The returned builder holds the acceptor, but its settings go on the outer instance. Each run
    // or runAsync call builds a new task from the outer fields as they stand at that moment.
    return new IListQueryBuilderWithAcceptor() {
      @Override
      public IListQueryBuilderWithAcceptor withDictionarizedValues() {
        ClickhouseListRunnableQuery.this.withDictionarizedValues();
        return this;
      }

      @Override
      public ICompletionSync run() {
        // The lambda lets the blocking helper supply the parent completer under which the list
        // task is created; the task is then submitted through ClickhouseQueryUtil.
        return DatabaseQueryUtil.runQueryInThreadAndBlock(
            (parentTask) -> getListQueryTask(parentTask, acceptor),
            ClickhouseQueryUtil::submitClickhouseTask);
      }

      @Override
      public void runAsync(final CountedCompleter<?> parent) {
        final ClickhouseQueryToCursorTask<ListRunnableQuery> queryTask =
            getListQueryTask(parent, acceptor);
        // The pending count is raised before submitting, so the parent cannot complete before this
        // child reports back, even if the child finishes immediately.
        parent.addToPendingCount(1);
        ClickhouseQueryUtil.submitClickhouseTask(queryTask);
      }
    };
  }

  @Override
  public IListQueryRunnerWithTimeout withTimeout(Duration duration) {
    // The timeout is stored on this instance, so it also applies to later calls made directly on
    // this object, not only to calls made through the returned wrapper.
    this.timeout = duration;
    return new ClickhouseListRunnableQueryWithTimeout();
  }

  @Override
  public ICursor runCurrentThread() {
    return this.run();
  }

  @Override
  public ICursor run() {
    // The start time is taken before span setup, so the reported duration includes tracing and
    // logging overhead.
    final long start = System.nanoTime();

    // Setup OpenTelemetry tracing
    final SpanBuilder spanBuilder =
        ObservabilityUtil.buildSpanNotStarted(Span.current(), "Database query", query.getQueryTags())
            .setAttribute("database", "clickhouse")
            .setAttribute("query.type", "list");
    // Tags must be added to the builder before startSpan, because the span is created from the
    // builder's attributes.
    QueryUtil.contributeQueryTags(query, spanBuilder);
    final Span span = spanBuilder.startSpan();
    // A supplier is used so that describe() is only evaluated when FINE logging is enabled.
    DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.fine(() -> "Executing query : " + this.query.describe());

    // Perform query processing
    try (final Scope scope = span.makeCurrent()) {
      // While the scope is open the span is current, so any spans created during SQL generation
      // and execution become its children.
      final ICursor result = doRun();
      ObservabilityUtil.sendQueryMetrics(start, true, "list", query.getBaseTable());
      return result;
    } catch (final Exception ex) {
      span.recordException(ex).setStatus(StatusCode.ERROR);
      ObservabilityUtil.sendQueryMetrics(start, false, "list", query.getBaseTable());
      // Only Exceptions are caught, so an Error skips failure metrics and exception recording,
      // although the finally block still ends the span.
      throw ex;
    } finally {
      span.end();
    }
  }

  private ICursor doRun() {
    // Compute query
    final ComputedQueryWithNamedParameters computedQuery = generateSqlQuery();

    // Run the request
    final ClickhouseResponse result =
        ClickhouseQueryUtil.runQuery(version.getConfiguration(), computedQuery);

    // Generate result cursor
    return ClickhouseQueryUtil.createDictionaryCursorWrapException(
        result, computedQuery, this.dictionarizedValues);
  }

  private ComputedQueryWithNamedParameters generateSqlQuery() {
    // A null timeout is passed through as is.
    final UnifiedApiQuery apiQuery = UnifiedApiQuery.from(this.query, this.operands, this.timeout);
    return ClickhouseQueryUtil.compute(this.version, apiQuery);
  }

  ClickhouseQueryToCursorTask<ListRunnableQuery> getListQueryTask(
      CountedCompleter<?> parent, final IPartitionedResultAcceptor acceptor) {
    // The parent is wrapped with the base table and the "list" type, the same labels that the
    // synchronous path passes to sendQueryMetrics.
    final CountedCompleter<?> wrappedParent =
        new DatabaseQueryCompleterWithObservability(
            parent, this.query.getBaseTable(), "list");
    final ListRunnableQuery runnableQuery =
        new ListRunnableQuery(query, operands, dictionarizedValues, this.timeout);
    // The flag is read back from runnableQuery, which was built from the current field, so the
    // task and the query agree.
    return new ClickhouseQueryToCursorTask<>(
        wrappedParent,
        runnableQuery,
        version,
        new ResultAcceptorWithoutPartitioningWrapper(acceptor),
        runnableQuery.isDictionarizedValues());
  }

  public ComputedQueryWithNamedParameters extractSqlForTest() {
    // Unlike generateSqlQuery, this passes no timeout and calls buildComputer directly, with time
    // travel left enabled.
    final UnifiedApiQuery apiQuery = UnifiedApiQuery.from(this.query, this.operands, null);
    return ClickhouseQueryComputer.buildComputer(this.version, apiQuery).compute();
  }

  protected class ClickhouseListRunnableQueryWithTimeout
      implements IListQueryRunnerWithTimeout {

    @Override
    public IListQueryRunnerWithTimeout withDictionarizedValues() {
      ClickhouseListRunnableQuery.this.withDictionarizedValues();
      return this;
    }

    @Override
    public ICursor run() throws TimeoutException {
      // The outer run picks up any timeout stored by withTimeout through generateSqlQuery.
      return ClickhouseListRunnableQuery.this.run();
    }

    @Override
    public IListQueryBuilderWithAcceptor withAcceptor(
        IPartitionedResultAcceptor acceptor) {
      return ClickhouseListRunnableQuery.this.withAcceptor(acceptor);
    }
  }
}
