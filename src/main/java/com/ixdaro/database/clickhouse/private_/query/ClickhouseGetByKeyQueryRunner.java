/*
 * Runs a get-by-key query on Clickhouse on the calling thread and returns a record reader over the
 * result. Execution is wrapped in a tracing span; inside it the configured get-by-key behavior is
 * applied, the key lookup is turned into a unified query, computed into SQL with named parameters,
 * sent, and the response wrapped in a reader. Only the span records the outcome; no query metrics
 * are sent here.
 */
package com.ixdaro.database.clickhouse.private_.query;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.clickhouse.private_.version.ClickhouseDataVersion;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.query.QueryUtil;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.internal.query.runner.GetByKeyRunnableQuery;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.tech.records.api.IRecordReader;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Executes a {@link GetByKeyQuery} on Clickhouse.
 */
@RequiredArgsConstructor
public class ClickhouseGetByKeyQueryRunner implements IGetByKeyQueryBuilder.IGetByKeyQueryRunner {

  /**
   * Version of the database on which the query will be run.
   */
  private final ClickhouseDataVersion version;

  /**
   * The query to execute.
   */
  private final GetByKeyQuery query;

  /**
   * Key values of the line that should be read.
   */
  private final List<Object> key;

  @Override
  public IRecordReader run() {
    final SpanBuilder spanBuilder =
        ObservabilityUtil.buildSpanNotStarted(Span.current(), "Database query", query.getQueryTags())
            .setAttribute("database", "clickhouse")
            .setAttribute("query.type", "get-by-key");
    // Tags are added while the span is still a builder, before startSpan is called.
    QueryUtil.contributeQueryTags(query, spanBuilder);
    final Span span = spanBuilder.startSpan();
    DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.fine(
        () -> "Executing query : " + query.describe());
    // Making the span current lets spans opened during execution nest under it; the scope closes
    // before the catch and finally blocks run.
    try (final Scope scope = span.makeCurrent()) {
      return doRun();
    } catch (final Exception ex) {
      // The error is recorded on the span and rethrown unchanged; the try block throws no checked
      // exceptions, so run needs no throws clause.
      span.recordException(ex).setStatus(StatusCode.ERROR);
      throw ex;
    } finally {
      span.end();
    }
  }

  private IRecordReader doRun() {
    // Applies the database's configured get-by-key behavior before any SQL is built, so if this
    // call throws, no query reaches Clickhouse.
    QueryUtil.behaviorOnGetByKeyQuery(
        version.getDatabaseId(), query, version.getDatabaseSettings().getByKeyBehavior());
    final ComputedQueryWithNamedParameters computedQuery = generateSqlQuery();
    final ClickhouseResponse clickhouseResponse =
        ClickhouseQueryUtil.runQuery(version.getConfiguration(), computedQuery);
    return ClickhouseQueryUtil.createRecordReaderWrapException(clickhouseResponse, computedQuery);
  }

  private ComputedQueryWithNamedParameters generateSqlQuery() {
    // Builds the lookup from version, query and key values, then converts it to the unified form
    // that ClickhouseQueryUtil.compute also takes on the distinct path.
    final UnifiedApiQuery apiQuery =
        GetByKeyRunnableQuery.buildFromVersion(version, query, key).toUnifiedApiQuery();
    return ClickhouseQueryUtil.compute(version, apiQuery);
  }
}
