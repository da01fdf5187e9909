/*
 * Runs list queries against BigQuery, either on the calling thread with a returned cursor or as an
 * asynchronous task that streams rows to a partitioned acceptor. The runner is mutable:
 * withDictionarizedValues and withTimeout change fields on this instance. The acceptor builder and
 * the timeout view both delegate back to it, so all views share the same settings. Direct runs are
 * traced with a span, compute named-parameter SQL, create a BigQuery job and send success or
 * failure metrics. Asynchronous runs wrap the query in a cursor task under an observability
 * completer and submit it to the BigQuery executor.
 */
package com.ixdaro.database.bigquery.private_.query;

import static com.ixdaro.database.api.DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER;
import static com.ixdaro.database.internal.ObservabilityUtil.buildSpanNotStarted;
import static com.ixdaro.database.internal.ObservabilityUtil.sendQueryMetrics;
import static com.ixdaro.database.internal.query.DatabaseQueryUtil.runQueryInThreadAndBlock;
import static lombok.AccessLevel.PRIVATE;

import com.ixdaro.database.api.query.IAsyncResultAcceptor;
import com.ixdaro.database.api.query.IListQueryBuilder.IListQueryBuilderWithAcceptor;
import com.ixdaro.database.api.query.IListQueryBuilder.IListQueryRunner;
import com.ixdaro.database.api.query.IListQueryBuilder.IListQueryRunnerWithTimeout;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.ResultAcceptorWithoutPartitioningWrapper;
import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.internal.query.DatabaseQueryCompleterWithObservability;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.database.internal.query.QueryUtil;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.query.runner.ListRunnableQuery;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.records.api.ICursor;
import com.google.cloud.bigquery.JobInfo;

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
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

/** Class of runnable list queries targeting Bigquery tables. */
@FieldDefaults(level=PRIVATE, makeFinal=true)
@RequiredArgsConstructor
public class BigqueryListRunnableQuery implements IListQueryRunner {

  BigqueryDataVersion version;
  InternalListQuery query;
  Map<String, Object> operands;
  /**
   * Starts false; once set through any view it stays true for every later run on this instance.
   */
  @NonFinal boolean dictionarizedValues = false;
  /**
   * Null means no timeout; read only when SQL or the task is built, so a later change does not
   * affect a run already built.
   */
  @Nullable @NonFinal Duration timeout;

  @Override
  public IListQueryRunner withDictionarizedValues() {
    dictionarizedValues = true;
    return this;
  }

  @Override
  public IListQueryBuilderWithAcceptor withAcceptor(final IPartitionedResultAcceptor acceptor) {
    return new IListQueryBuilderWithAcceptor() {
      @Override
      public IListQueryBuilderWithAcceptor withDictionarizedValues() {
        // Delegates to the outer runner, so the flag is the one getListQueryTask reads when run or
        // runAsync builds the task.
        BigqueryListRunnableQuery.this.withDictionarizedValues();
        return this;
      }

      @Override
      public ICompletionSync run() {
        // The helper supplies the parent task to getListQueryTask, and the built task is submitted
        // to the BigQuery executor.
        return runQueryInThreadAndBlock(
            parentTask -> getListQueryTask(parentTask, acceptor),
            BigqueryQueryUtil::submitBigqueryTask
        );
      }

      @Override
      public void runAsync(CountedCompleter<?> parent) {
        final BigqueryQueryToCursorTask<ListRunnableQuery> queryTask =
            getListQueryTask(parent, acceptor);
        // Raised before submission, so the parent cannot complete before this child task finishes.
        parent.addToPendingCount(1);
        BigqueryQueryUtil.submitBigqueryTask(queryTask);
      }
    };
  }

  BigqueryQueryToCursorTask<ListRunnableQuery> getListQueryTask(
      CountedCompleter<?> parentTask,
      IPartitionedResultAcceptor acceptor
  ) {
    // The completer wraps the raw-cast parent task and reports observability for "list" queries on
    // the base table.
    final DatabaseQueryCompleterWithObservability databaseQueryCompleterWithObservability =
        new DatabaseQueryCompleterWithObservability(
            (CountedCompleter) parentTask,
            query.getBaseTable(),
            "list"
        );
    // Copies the current dictionarized flag and timeout, fixing the settings for this task.
    final ListRunnableQuery runnableQuery = new ListRunnableQuery(
        query,
        operands,
        dictionarizedValues,
        timeout
    );
    // The flag is read back from the runnable query so the task and query agree; the partitioned
    // acceptor is wrapped in ResultAcceptorWithoutPartitioningWrapper and raw-cast to the acceptor
    // type the task takes.
    return new BigqueryQueryToCursorTask<>(
        databaseQueryCompleterWithObservability,
        runnableQuery,
        version,
        runnableQuery.isDictionarizedValues(),
        (IAsyncResultAcceptor) new ResultAcceptorWithoutPartitioningWrapper(acceptor)
    );
  }

  @Override
  public IListQueryRunnerWithTimeout withTimeout(final Duration timeout) {
    // Unlike the distinct runner, it returns a new timeout view instead of this; the view shares
    // the outer runner's fields.
    this.timeout = timeout;
    return new BigqueryListRunnableQueryWithTimeout();
  }

  @Override
  public ICursor runCurrentThread() {
    // Delegates to run, which already executes on the caller's thread.
    return this.run();
  }

  @Override
  public ICursor run() {
    // Taken before span setup, so the reported duration covers SQL generation and job creation up
    // to when the cursor is returned.
    final long startTime = System.nanoTime();
    final SpanBuilder spanBuilder = buildSpanNotStarted(Span.current(), "Database query", query.getQueryTags())
        .setAttribute("database", "bigquery")
        .setAttribute("query.type", "list");
    QueryUtil.contributeQueryTags(query, spanBuilder);
    final Span listQuerySpan = spanBuilder.startSpan();
    QUERY_EXECUTION_LOGGER.fine(() -> "Executing query : " + query.describe());
    try (Scope scope = listQuerySpan.makeCurrent()) {
      // Generated inside the span, so SQL generation failures are recorded on it and counted as
      // failed queries.
      final ComputedQueryWithNamedParameters sqlQuery = this.generateSqlQuery();
      listQuerySpan
          .setAttribute("sql-query", sqlQuery.getQuery().getSql())
          .setAttribute("sql-query-params", sqlQuery.getQuery().getParameters().toString());
      final ICursor cursor = doRun(sqlQuery);
      sendQueryMetrics(startTime, true, "list", query.getBaseTable());
      return cursor;
    } catch (Exception ex) {
      listQuerySpan
          .recordException(ex)
          .setStatus(StatusCode.ERROR);
      sendQueryMetrics(startTime, false, "list", query.getBaseTable());
      // Rethrown unchanged; the catch of Exception compiles because the try body throws no checked
      // exceptions.
      throw ex;
    } finally {
      listQuerySpan.end();
    }
  }


  private ICursor doRun(final ComputedQueryWithNamedParameters sqlQuery) {
    final JobInfo jobInfo = BigqueryQueryUtil.createQueryJobInfo(
        this.version.getConfiguration(),
        sqlQuery.getQuery()
    );
    Span.current()
        .setAttribute("bigquery-job-id", jobInfo.getJobId().toString());
    // The dictionarized flag decides how the cursor presents values, matching the flag the async
    // task would use.
    return BigqueryQueryUtil.runQueryForCursor(
        this.version.getConfiguration().getBigquery(),
        sqlQuery,
        jobInfo,
        dictionarizedValues
    );
  }

  private ComputedQueryWithNamedParameters generateSqlQuery() {
    // The unified query carries the operands and the current timeout into BigquerySqlUtil.compute.
    final UnifiedApiQuery unifiedQuery = UnifiedApiQuery.from(this.query,
        this.operands, timeout);
    return BigquerySqlUtil.compute(this.version, unifiedQuery);
  }

  /**
   * Timeout-stage view with no state of its own; every call goes to the enclosing runner.
   */
  class BigqueryListRunnableQueryWithTimeout implements IListQueryRunnerWithTimeout {

    @Override
    public IListQueryRunnerWithTimeout withDictionarizedValues() {
      BigqueryListRunnableQuery.this.withDictionarizedValues();
      return this;
    }

    @Override
    public ICursor run() throws TimeoutException {
      // Declares TimeoutException but delegates to the outer run, which declares no checked
      // exceptions.
      return BigqueryListRunnableQuery.this.run();
    }

    @Override
    public IListQueryBuilderWithAcceptor withAcceptor(IPartitionedResultAcceptor acceptor) {
      return BigqueryListRunnableQuery.this.withAcceptor(acceptor);
    }
  }
}
