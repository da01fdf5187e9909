/*
 * Runs one SQL query as a BigQuery job and completes a counted-completer task with the id of the
 * table that holds the result. computeSafely opens a tracing span, builds the job description and
 * calls executeJob. executeJob submits the job and waits for it on the SQL executor through a
 * CompletableFuture, with an optional timeout and a cancel hook tied to the task's interruptor.
 * When the future settles, the table id is stored in response, or the failure is turned into an
 * interruption, and then the task is completed in the thread pool. The completion hooks pass the
 * table id or the exception to the optional consumers and close the span.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.bigquery.internal.BigqueryConfiguration;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.google.cloud.bigquery.Job;
import com.google.cloud.bigquery.JobInfo;
import com.google.cloud.bigquery.TableId;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.apache.commons.lang3.exception.ExceptionUtils;

/** Task implementation for executing a query on a Bigquery database. The query result is stored in an interim table. */
public class BigqueryQueryTask extends CancellableCountedCompleter<TableId> {

  private static final String ERROR_MESSAGE = "Failed to run SQL query : ";

  private final transient ExecutableQueryWithNamedParameters executableQuery;
  private final transient BigqueryConfiguration bigqueryConfig;
  private final transient Consumer<TableId> regularCompletion;
  private final transient Consumer<Throwable> exceptionalCompletion;
  /**
   * Set only when the job future succeeds, so getRawResult returns null after any failure.
   */
  private transient @Nullable TableId response;
  private transient Span span;

  /**
   * Initialize the task to execute the given query on the given Bigquery database.
   *
   * @param parent the parent task.
   * @param executableQuery the query to execute.
   * @param bigqueryConfig the configuration of the BigQuery database to execute the query on.
   * @param regularCompletion the function to execute on regular completion of the task.
   * @param exceptionalCompletion the function to execute when an exception is thrown within the
   *     task.
   */
  public BigqueryQueryTask(CountedCompleter<?> parent, ExecutableQueryWithNamedParameters executableQuery, BigqueryConfiguration bigqueryConfig, @Nullable Consumer<TableId> regularCompletion, @Nullable Consumer<Throwable> exceptionalCompletion) {
    super(parent);
    this.executableQuery = executableQuery;
    this.bigqueryConfig = bigqueryConfig;
    this.regularCompletion = regularCompletion;
    this.exceptionalCompletion = exceptionalCompletion;
  }

  @Override
  protected void computeSafely() {
    // Keeps the task open after computeSafely returns. Only completeInPool in the future's
    // completion handler releases this extra pending count, so regular completion waits for the
    // asynchronous job.
    addToPendingCount(1);
    this.span = ObservabilityUtil.buildSpanNotStarted(
        parentSpan,
        "Bigquery query task",
        executableQuery.getTags()
      )
      .setAttribute("sql-query", executableQuery.getSql())
      .setAttribute("sql-query-params", executableQuery.getParameters().toString())
      .startSpan();
    DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.fine(() -> "Executing query : " + executableQuery);
    try (Scope scope = this.span.makeCurrent()) {
      JobInfo jobInfo = BigqueryQueryUtil.createQueryJobInfo(this.bigqueryConfig, this.executableQuery);
      this.span.setAttribute("bigquery-job-id", jobInfo.getJobId().toString());
      executeJob(jobInfo);
    }
  }

  private void executeJob(JobInfo jobInfo) {
    AtomicReference<Span> jobExecutionSpan = new AtomicReference<>();
    AtomicBoolean spanStarted = new AtomicBoolean(false);
    // The job is submitted on the calling thread before the future exists, so the interruption
    // callback below always has a job to cancel.
    Job queryJob = bigqueryConfig.getBigquery().create(jobInfo);

    // Execute with given timeout
    CompletableFuture<TableId> jobExecutionFuture = CompletableFuture.supplyAsync(() -> {
      jobExecutionSpan.set(
        ObservabilityUtil.buildSpanNotStarted(this.span, "Bigquery job Execution")
          .setAttribute("bigquery-job-id", jobInfo.getJobId().toString())
          .startSpan()
      );
      // If the future times out or is cancelled before this supplier runs, the flag stays false
      // and the error path skips a job span that was never started.
      spanStarted.set(true);
      try (Scope scope = jobExecutionSpan.get().makeCurrent()) {
        return new BigqueryJobExecution(queryJob).call();
      } catch (Exception e) {
        throw new IxdaRoRuntimeException(ERROR_MESSAGE + this.executableQuery, e);
      }
    }, BigqueryQueryUtil.SQL_EXECUTOR_SERVICE);
    Duration timeout = executableQuery.getTimeout();
    if (timeout != null) {
      // The timeout is applied in milliseconds. The future then fails
      // with a TimeoutException, and the interruption callback can still cancel the BigQuery job.
      jobExecutionFuture.orTimeout(
        timeout.toMillis(),
        TimeUnit.MILLISECONDS
      );
    }

    // Cancel the Bigquery job when the task is interrupted
    getInterruptor().registerCallbackOnInterruption(() -> {
      // Cancels the job while it is still running, or after the future has already failed, since a
      // future failed by orTimeout does not stop the BigQuery job by itself. A job that succeeded
      // is left alone.
      if (!jobExecutionFuture.isDone() || jobExecutionFuture.isCompletedExceptionally()) {
        queryJob.cancel();
        jobExecutionFuture.cancel(false);
      }
    });

    jobExecutionFuture.whenComplete((result, exception) -> {
      tagSafely(jobExecutionSpan.get(), queryJob);
      try {
        if (exception == null) {
          this.response = result;
          jobExecutionSpan.get().end();
        } else {
          DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.log(Level.SEVERE, () -> "Exception executing query : query=" + this.executableQuery + " exception=" + ExceptionUtils.getStackTrace(exception));
          // A timeout set by orTimeout arrives here as a bare TimeoutException. Other failures,
          // including wrapped supplier errors and cancellations, are wrapped with the query.
          Exception processedException = processThrowable(exception);
          if (spanStarted.get()) {
            jobExecutionSpan.get().recordException(processedException).setStatus(StatusCode.ERROR).end();
          }
          getInterruptor().interrupt(processedException);
        }
      } catch (Exception surException) {
        // An error while handling the outcome must not skip the completeInPool call below, or the
        // pending count added in computeSafely would never drop.
        handleSurException(result, exception, surException);
      }
      // Mark the task as completed
      ConcurrencyUtils.completeInPool(BigqueryQueryUtil.THREAD_POOL, this);
    });
  }

  /**
   * With a successful result, the secondary error is only logged and the task still completes
   * normally. With an original failure, that failure is still sent through the interruptor.
   */
  private void handleSurException(TableId result, @Nullable Throwable exception, Exception surException) {
    if (exception == null) {
      DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.log(Level.SEVERE, () -> "Exception completing with result : result= " + result + " exception= " + ExceptionUtils.getStackTrace(surException));
    } else {
      DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.log(Level.SEVERE, () -> "Exception handling exception : handledException= " + ExceptionUtils.getStackTrace(exception) + " exception= " + ExceptionUtils.getStackTrace(surException));
      getInterruptor().interrupt(exception);
    }
  }

  /**
   * Copies the job's status and statistics onto the job span. Any exception here is logged as a
   * warning, so the completion handler carries on.
   */
  private static void tagSafely(Span jobExecutionSpan, Job queryJob) {
    try {
      jobExecutionSpan.setAttribute(
        "bigquery-job-status", queryJob.getStatus().toString()
      );
      jobExecutionSpan.setAttribute(
        "bigquery-job-statistics", queryJob.getStatistics().toString()
      );
    } catch (Exception exception) {
      DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.log(Level.WARNING, () -> "Exception when filling span tags : exception=" + ExceptionUtils.getStackTrace(exception));
    }
  }

  /**
   * Get the name of the table containing the result of the query.
   *
   * @return the name of the table.
   */
  @Override
  public TableId getRawResult() {
    return this.response;
  }

  @Override
  protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
    super.onRegularCompletion(caller);
    if (this.regularCompletion != null) {
      try (Scope scope = this.span.makeCurrent()) {
        this.regularCompletion.accept(getRawResult());
      }
    }
    if (this.span != null) {
      this.span.end();
    }
  }

  @Override
  public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
    if (this.span != null) {
      this.span.recordException(ex).setStatus(StatusCode.ERROR).end();
    }
    if (this.exceptionalCompletion != null) {
      this.exceptionalCompletion.accept(ex);
    }
    // Returning true lets the exception propagate to the parent completer once the span and the
    // consumer have handled it.
    return true;
  }

  private Exception processThrowable(Throwable ex) {
    // Only a TimeoutException is rebuilt, with a message from the configured timeout and the
    // query. It keeps its type, so callers can tell a timeout from other failures.
    if (ex instanceof TimeoutException) {
      Duration timeout = executableQuery.getTimeout();
      String message = DatabaseQueryUtil.getQueryTimeoutMessage(timeout, executableQuery, "N/A");
      return new TimeoutException(message);
    }

    return new IxdaRoRuntimeException(ERROR_MESSAGE + this.executableQuery, ex);
  }
}
