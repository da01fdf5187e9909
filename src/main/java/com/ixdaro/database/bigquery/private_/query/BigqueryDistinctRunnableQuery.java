/*
 * Runs a distinct query against BigQuery, either on the calling thread or as a task submitted to
 * the BigQuery executor. The direct path opens a tracing span and validates the query against the
 * schema. It then turns the query, operands and optional timeout into named-parameter SQL, creates
 * a query job and returns a cursor over its rows, sending success or failure metrics. The acceptor
 * path instead wraps the same query, operands and timeout in a cursor task that delivers rows to
 * the acceptor, under a completer that reports observability for "distinct". The timeout is read
 * only when SQL or the task is built, so withTimeout must come before the run that should use it.
 */
package com.ixdaro.database.bigquery.private_.query;

import static com.ixdaro.database.api.DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER;
import static com.ixdaro.database.internal.ObservabilityUtil.buildSpanNotStarted;
import static com.ixdaro.database.internal.ObservabilityUtil.sendQueryMetrics;
import static com.ixdaro.database.internal.query.DatabaseQueryUtil.runQueryInThreadAndBlock;
import static com.ixdaro.database.sql.internal.query.SqlQueryValidationUtil.checkQuery;
import static lombok.AccessLevel.PRIVATE;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IAsyncResultAcceptor;
import com.ixdaro.database.api.query.IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor;
import com.ixdaro.database.api.query.IDistinctQueryBuilder.IDistinctQueryRunner;
import com.ixdaro.database.api.query.IDistinctQueryBuilder.IDistinctQueryRunnerWithTimeout;
import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.internal.query.DatabaseQueryCompleterWithObservability;
import com.ixdaro.database.internal.query.QueryUtil;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.query.runner.DistinctRunnableQuery;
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

import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

/** Class of runnable distinct queries targeting Bigquery tables. */
@FieldDefaults(level=PRIVATE, makeFinal=true)
@RequiredArgsConstructor
public class BigqueryDistinctRunnableQuery implements IDistinctQueryRunner, IDistinctQueryRunnerWithTimeout {

  // Distinct queries do not use dictionarization.
  private static final boolean DICTIONARIZED_VALUES = false;

  /**
   * Set by the generated constructor; timeout is the only field changed after construction.
   */
  BigqueryDataVersion version;
  DistinctQuery query;
  Map<String, Object> operands;
  /**
   * Null means no timeout was requested; it is passed unchanged both to the unified query and to
   * the runnable query of the async task.
   */
  @Nullable @NonFinal Duration timeout;

  @Override
  public IDistinctQueryRunnerWithTimeout withTimeout(final Duration timeout) {
    // Mutates and returns this same runner, so the timeout applies to every later run on it,
    // including runs through an acceptor builder obtained earlier.
    this.timeout = timeout;
    return this;
  }

  @Override
  public ICursor run() {
    // Taken before span setup, so the reported duration includes validation, SQL generation and
    // job creation up to when the cursor is returned.
    final long startNanoTime = System.nanoTime();
    final SpanBuilder spanBuilder = buildSpanNotStarted(Span.current(), "Database query", query.getQueryTags())
        .setAttribute("database", "bigquery")
        .setAttribute("query.type", "distinct");
    QueryUtil.contributeQueryTags(query, spanBuilder);
    final Span distinctQuerySpan = spanBuilder.startSpan();
    QUERY_EXECUTION_LOGGER.fine(() -> "Executing query : " + query.describe());
    // Making the span current lets doRun attach the job id to it through Span.current().
    try (Scope scope = distinctQuerySpan.makeCurrent()) {
      // Validation happens inside createQuery, so a schema check failure is recorded on this span
      // and counted as a failed query.
      final ComputedQueryWithNamedParameters sqlQuery = createQuery(this.version, this.query);
      distinctQuerySpan
          .setAttribute("sql-query", sqlQuery.getQuery().getSql())
          .setAttribute("sql-query-params", sqlQuery.getQuery().getParameters().toString()
          );
      final ICursor cursor = doRun(sqlQuery);
      sendQueryMetrics(startNanoTime, true, "distinct", query.getBaseTable());
      return cursor;
    } catch (Exception ex) {
      distinctQuerySpan
          .recordException(ex)
          .setStatus(StatusCode.ERROR);
      sendQueryMetrics(startNanoTime, false, "distinct", query.getBaseTable());
      // Rethrown unchanged; the catch of Exception compiles because the try body throws no checked
      // exceptions.
      throw ex;
    } finally {
      // Ends the span on both the success and the failure path.
      distinctQuerySpan.end();
    }
  }

  private ICursor doRun(final ComputedQueryWithNamedParameters sqlQuery) {
    final JobInfo jobInfo = BigqueryQueryUtil.createQueryJobInfo(
        version.getConfiguration(),
        sqlQuery.getQuery()
    );
    // Recorded before the job runs, so a failing run still carries its job id.
    Span.current().setAttribute("bigquery-job-id", jobInfo.getJobId().toString());
    // False keeps values undictionarized, matching DICTIONARIZED_VALUES used for the async task.
    return BigqueryQueryUtil.runQueryForCursor(
        version.getConfiguration().getBigquery(),
        sqlQuery,
        jobInfo,
        false
    );
  }

  @Override
  public ICursor runCurrentThread() {
    // Delegates to run, which already executes on the caller's thread.
    return run();
  }

  @Override
  public IDistinctQueryBuilderWithAcceptor withAcceptor(
      final IAsyncResultAcceptor<ICursor> acceptor
  ) {
    return new IDistinctQueryBuilderWithAcceptor() {
      // The helper supplies the parent task that buildTask attaches to, and the lambda submits the
      // built task to the BigQuery executor.
      public ICompletionSync run() {
        return runQueryInThreadAndBlock(
            parentTask -> buildTask(parentTask, acceptor),
            task -> BigqueryQueryUtil.submitBigqueryTask(task)
        );
      }

      public void runAsync(CountedCompleter<?> parent) {
        final BigqueryQueryToCursorTask<DistinctRunnableQuery> queryTask = buildTask(parent, acceptor);
        // The pending count is raised before submission, so the parent cannot complete before this
        // child task finishes.
        parent.addToPendingCount(1);
        BigqueryQueryUtil.submitBigqueryTask(queryTask);
      }
    };
  }

  private ComputedQueryWithNamedParameters createQuery(
      BigqueryDataVersion version,
      DistinctQuery query
  ) {
    // Throws if the query does not fit the version's schema, before any SQL is produced.
    checkQuery(query, version.getDatabaseSchema());
    final UnifiedApiQuery apiQuery = UnifiedApiQuery.from(
        query,
        operands,
        timeout
    );
    return BigquerySqlUtil.compute(version, apiQuery);
  }

  private BigqueryQueryToCursorTask<DistinctRunnableQuery> buildTask(
      CountedCompleter<?> parentTask,
      IAsyncResultAcceptor<ICursor> acceptor
  ) {
    // The completer wraps the raw-cast parent task and reports observability for "distinct"
    // queries on the base table.
    final DatabaseQueryCompleterWithObservability databaseQueryCompleterWithObservability =
        new DatabaseQueryCompleterWithObservability(
            (CountedCompleter) parentTask,
            query.getBaseTable(),
            "distinct"
        );
    // Validated while building, so in runAsync an invalid query throws before the parent's pending
    // count is raised and before anything is submitted.
    checkQuery(query, version.getDatabaseSchema());
    // No SQL is produced here; the task receives the runnable query and the version and builds its
    // query itself.
    return new BigqueryQueryToCursorTask<>(
        databaseQueryCompleterWithObservability,
        new DistinctRunnableQuery(
            query,
            operands,
            timeout
        ),
        version,
        DICTIONARIZED_VALUES,
        acceptor
    );
  }
}
