/*
 * Fetches one record by key from BigQuery on the calling thread. run first applies the database's
 * configured get-by-key behavior, then opens a tracing span tagged with the query's tags. Inside
 * it, a runnable get-by-key query built from the version, query and key is converted to
 * named-parameter SQL, a job is created, and a reader over the single resulting record is
 * returned. Failures inside the span are recorded on it and rethrown, and the span is ended in
 * every case.
 */
package com.ixdaro.database.bigquery.private_.query;

import static com.ixdaro.database.api.DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER;
import static com.ixdaro.database.internal.ObservabilityUtil.buildSpanNotStarted;
import static lombok.AccessLevel.PRIVATE;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.internal.query.QueryUtil;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.query.runner.GetByKeyRunnableQuery;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.tech.records.api.IRecordReader;
import com.google.cloud.bigquery.JobInfo;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * {@link IGetByKeyQueryBuilder.IGetByKeyQueryRunner} implementation for BigQuery.
 */
@FieldDefaults(level= PRIVATE, makeFinal=true)
@RequiredArgsConstructor
public class BigqueryGetByKeyQueryRunner
  implements IGetByKeyQueryBuilder.IGetByKeyQueryRunner {

  BigqueryDataVersion version;
  GetByKeyQuery query;
  /**
   * Passed unchanged to GetByKeyRunnableQuery.buildFromVersion when the SQL is generated.
   */
  List<Object> key;

  @Override
  public IRecordReader run() {
    // Called before the span exists, so an exception thrown here is not recorded on any span.
    QueryUtil.behaviorOnGetByKeyQuery(version.getDatabaseId(), query, version.getDatabaseSettings().getByKeyBehavior());
    final SpanBuilder spanBuilder = buildSpanNotStarted(Span.current(), "Database query", query.getQueryTags())
        .setAttribute("database", "bigquery")
        .setAttribute("query.type", "get-by-key");
    QueryUtil.contributeQueryTags(query, spanBuilder);
    final Span span = spanBuilder.startSpan();
    QUERY_EXECUTION_LOGGER.fine(() -> "Executing query : " + query.describe());
    // Making the span current lets doRun add the job id and SQL to it through Span.current().
    try (Scope scope = span.makeCurrent()) {
      // Unlike the list and distinct runners, no query metrics are sent on either outcome.
      return doRun();
    } catch (Exception ex) {
      span
          .recordException(ex)
          .setStatus(StatusCode.ERROR);
      // Rethrown unchanged; the catch of Exception compiles because doRun throws no checked
      // exceptions.
      throw ex;
    } finally {
      span.end();
    }
  }

  private IRecordReader doRun() {
    final ComputedQueryWithNamedParameters computedQuery = this.generateSqlQuery();
    final JobInfo jobInfo = BigqueryQueryUtil.createQueryJobInfo(
        this.version.getConfiguration(),
        computedQuery.getQuery()
    );
    // Job id and SQL are attached before the job runs, so they are present even when execution
    // fails.
    Span.current()
        .setAttribute("bigquery-job-id", jobInfo.getJobId().toString())
        .setAttribute("sql-query", computedQuery.getQuery().getSql())
        .setAttribute("sql-query-params", computedQuery.getQuery().getParameters().toString())
    ;
    return BigqueryQueryUtil.runQueryForSingleRecord(
        this.version.getConfiguration().getBigquery(),
        computedQuery,
        jobInfo
    );
  }

  private ComputedQueryWithNamedParameters generateSqlQuery() {
    // Builds the runnable query from the version, query and key, then converts it to the unified
    // form that BigquerySqlUtil.compute turns into SQL for this version.
    final UnifiedApiQuery apiQuery = GetByKeyRunnableQuery.buildFromVersion(
        this.version,
        this.query,
        key
    ).toUnifiedApiQuery();
    return BigquerySqlUtil.compute(this.version, apiQuery);
  }
}
