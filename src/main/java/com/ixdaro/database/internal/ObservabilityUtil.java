package com.ixdaro.database.internal;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil;
import com.ixdaro.tech.core.internal.observability.Observability;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.IEpochCreator;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Context;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Utility methods for dealing with observability */
public class ObservabilityUtil {

  /** Names of spans */
  public static final String SPAN_DATA_CONTRIBUTION = "Data contribution";

  /**
   * Span names are emitted exactly as written, so renaming one changes the span name the tracing
   * backend records.
   */
  public static final String SPAN_TIME_TRAVEL_FETCHING = "Fetch time of last remote update";

  public static final String SPAN_AGG_QUERY_TASK = "DirectQuery aggregated query";
  public static final String SPAN_MULTI_STEP_QUERY_TASK = "DirectQuery multi-step aggregated query";
  public static final String SPAN_LIST_QUERY = "DirectQuery list query";
  public static final String SPAN_DISTINCT_QUERY = "DirectQuery distinct query";
  public static final String SPAN_GET_BY_KEY_QUERY = "DirectQuery get-by-key query";
  public static final String SPAN_CURSOR_QUERY_TASK = "DirectQuery cursor query";

  public static final String SPAN_BIGQUERY_QUERY_TASK = "Bigquery query task";
  public static final String SPAN_BIGQUERY_JOB_INIT = "Bigquery job Creation";
  public static final String SPAN_BIGQUERY_JOB_EXEC = "Bigquery job Execution";
  public static final String SPAN_BIGQUERY_RESULT_PROCESSING = "Bigquery result Processing";
  public static final String SPAN_BIGQUERY_ARROW_STREAM_READING = "Arrow stream reading";

  public static final String SPAN_CLICKHOUSE_QUERY_COMPUTATION = "Clickhouse query computation";
  public static final String SPAN_CLICKHOUSE_QUERY_PREPARATION = "Clickhouse query preparation";
  public static final String SPAN_CLICKHOUSE_QUERY_TASK = "Clickhouse query task";
  public static final String SPAN_CLICKHOUSE_RESULT_PROCESSING = "Clickhouse result Processing";

  public static final String SPAN_JDBC_QUERY_COMPUTATION = "Jdbc query computation";
  public static final String SPAN_JDBC_QUERY_PREPARATION = "Jdbc query preparation";
  public static final String SPAN_JDBC_QUERY_EXECUTION_TASK = "Jdbc query execution task";
  public static final String SPAN_JDBC_QUERY_RESULT_PROCESSING = "Jdbc result Processing";
  public static final String SPAN_JDBC_QUERY_RESULT_READING = "Jdbc result set reading";

  /** Tag naming for tags common to multiple query types (list, aggregated, distinct). */
  public static final String TAG_DATABASE = "database";

  /** Tag naming for aggregate queries */
  public static final String TAG_AGGREGATE_QUERY = "dq-aggregate-query";
  /** Tag naming for multi-step aggregate queries */
  public static final String TAG_MULTI_STEP_AGG_QUERY = "dq-multi-step-aggregate-query";
  /** Tag naming for runnable query */
  public static final String TAG_RUNNABLE_QUERY = "dq-runnable-query";
  /** Tag naming for list queries */
  public static final String TAG_LIST_QUERY = "dq-list-query";
  /** Tag naming for distinct queries */
  public static final String TAG_DISTINCT_QUERY = "dq-distinct-query";
  /** Tag naming for get-by-key queries */
  public static final String TAG_GET_BY_KEY_QUERY = "dq-get-by-key-query";
  /** Tag naming for aggregated table */
  public static final String TAG_AGGREGATE_TABLE = "dq-aggregate-table";

  /** SQL query text (might be truncated) */
  public static final String TAG_SQL_QUERY_TEXT = "sql-query";
  /** Parameters used in SQL query, formatted as map of index to value */
  public static final String TAG_SQL_QUERY_PARAMETERS = "sql-query-params";
  /** SQL agg query statistics */
  public static final String TAG_SQL_AGG_QUERY_PROCESSING_STATS = "sql-agg-query-processing-stats";

  /** Identifier of a BigQuery execution */
  public static final String TAG_BIGQUERY_JOB_ID = "bigquery-job-id";
  /** Result of a BigQuery execution */
  public static final String TAG_BIGQUERY_JOB_STATUS = "bigquery-job-status";
  /** Statistics of a BigQuery execution */
  public static final String TAG_BIGQUERY_JOB_STATS = "bigquery-job-statistics";
  /** Statistics of stream used to read a bigquery response */
  public static final String TAG_BIGQUERY_STREAM_STATS = "bigquery-stream-statistics";

  /** Identifier of a ClickHouse execution */
  public static final String TAG_CLICKHOUSE_QUERY_ID = "clickhouse-query-id";

  /** Statistics of a ClickHouse response */
  public static final String TAG_CLICKHOUSE_STATS = "clickhouse-response-statistics";

  /** Identifier of a Snowflake execution */
  public static final String TAG_SNOWFLAKE_QUERY_ID = "snowflake-query-id";
  /** Number of elements in a Snowflake ResultSet */
  public static final String TAG_SNOWFLAKE_RESULTSET_COUNT = "snowflake-resultset-count";
  /** Statistics of a Snowflake execution */
  public static final String TAG_SNOWFLAKE_RESULTSET_STATS = "snowflake-resultset-statistics";

  /** Type of list query */
  public static final String SUBTYPE_LIST = "list";

  /** Type of distinct query */
  public static final String SUBTYPE_DISTINCT = "distinct";

  /** Type of get-by-key query */
  public static final String SUBTYPE_GET_BY_KEY = "get-by-key";

  /** No constructor available. */
  private ObservabilityUtil() {}

  /**
   * Propagates the current trace context as trace baggage into the returned map
   *
   * @param queryTags the original tags on the query
   * @return A map with all original tags contents and the current trace context.
   */
  public static Map<String, String> propagateTraceInTags(Map<String, String> queryTags) {
    SpanContext spanContext = Span.current().getSpanContext();
    if (null == spanContext) {
      // The caller's map is returned as is here, not a copy.
      return queryTags;
    }
    // Copy so the caller's map is never modified, even when it is immutable.
    Map<String, String> newTags = new HashMap<>(queryTags);
    // Existing tags under "trace.id" or "span.id" are overwritten by the current context values.
    propagateContextBaggage(newTags, "trace.id", spanContext::getTraceId);
    propagateContextBaggage(newTags, "span.id", spanContext::getSpanId);
    return newTags;
  }

  /**
   * Propagates the given piece of baggage in a query.
   *
   * @param queryTags the tag to propagate the data
   * @param tag the tag identifying the operation contributing data.
   * @param baggageSupplier a supplier of the baggage to propagate
   */
  private static void propagateContextBaggage(
      Map<String, String> queryTags, String tag, Supplier<String> baggageSupplier) {
    var baggage = baggageSupplier.get();
    // A null value leaves the key absent, or keeps whatever value the copied tags already held for
    // it.
    if (null != baggage) {
      queryTags.put(tag, baggage);
    }
  }

  /**
   * Assemble a span builder with parent context, it contains a span that will be used in the future
   *
   * <p>Should be used if asynchronous contexts are required
   *
   * @param parentSpan a span that will be in the parent context.
   * @param name the name of the future span
   * @return a span builder that allows to build the span with or without a context manager
   */
  public static SpanBuilder buildSpanNotStarted(@Nullable Span parentSpan, String name) {
    // The parent is fixed now, so the span stays attached to parentSpan even if it is started
    // later on another thread.
    return Observability.getSpanBuilder(name)
        .setParent(Context.current().with(Objects.requireNonNullElse(parentSpan, Span.getInvalid())));
  }

  /**
   * Assemble a span builder so it can be later used when needed. This should be used if the build
   * and use of the span is on the same thread.
   *
   * @param name the name of the future span
   * @return a span builder that allows to build the span with or without a context manager
   */
  public static SpanBuilder buildSpanNotStarted(String name) {
    // With no explicit parent, OpenTelemetry takes the context that is current when startSpan() is
    // called. The builder must therefore be started on the thread that owns the intended parent.
    return Observability.getSpanBuilder(name);
  }

  /**
   * Assemble a span builder with parent context and tags. It contains a span that will be used in
   * the future.
   *
   * <p>Should be used if asynchronous contexts are required
   *
   * @param parentSpan a span that will be in the parent context. If this span is null, then the
   *     futur span will be the root one.
   * @param name the name of the future span
   * @param tags tags to injected to the future span
   * @return a span builder that allows to build the span with or without a context manager
   */
  public static SpanBuilder buildSpanNotStarted(
      @Nullable Span parentSpan, String name, Map<String, String> tags) {
    // A null parent is replaced by the invalid span, which makes the future span a root span.
    var span =
        Observability.getSpanBuilder(name)
            .setParent(Context.current().with(Objects.requireNonNullElse(parentSpan, Span.getInvalid())));
    // Each tag becomes a string attribute; duplicate keys keep the last value set.
    tags.forEach(span::setAttribute);
    return span;
  }

  /**
   * Tag the current span that was entered with a lazily computed value
   *
   * @param key the tag name
   * @param valueSupplier the supplier of the tag value
   */
  public static void tagCurrentSpan(String key, Supplier<String> valueSupplier) {
    tagCurrentSpan(
        () -> {
          String value = valueSupplier.get();
          // Map.of rejects nulls, so a null value from the supplier throws NullPointerException
          // instead of tagging.
          return Map.of(key, value);
        });
  }

  /**
   * Tag the current span that was entered with a maps of tags.
   *
   * @param tagSupplier a supplier that computes the tags to apply
   */
  public static void tagCurrentSpan(Supplier<Map<String, String>> tagSupplier) {
    // With no active span OpenTelemetry returns a no-op span. The supplier still runs, but its
    // tags are dropped.
    Span span = Span.current();
    tagSupplier.get().forEach(span::setAttribute);
  }

  /**
   * Wrap a function into the current context defined by a span
   *
   * @param span the span to start during the function invocation
   * @param supplier the function to wrap
   * @return the wrapped function
   * @param <T> the function return type
   */
  public static <T> T supplyInSpan(SpanBuilder span, Supplier<T> supplier) {
    // The span is started but not made current, so spans created inside the supplier do not become
    // its children automatically.
    Span startedSpan = span.startSpan();
    try {
      return supplier.get();
    } catch (Exception e) {
      startedSpan.recordException(e).setStatus(StatusCode.ERROR);
      throw e;
    } finally {
      // Always ends the span, whether the supplier returns or throws.
      startedSpan.end();
    }
  }

  /**
   * Wrap a runnable into the current context defined by a span
   *
   * @param span the span to start during the function invocation
   * @param runnable the runnable to wrap
   */
  public static void runInSpan(SpanBuilder span, Runnable runnable) {
    // Same span lifecycle as supplyInSpan: started but not made current, marked as error on
    // Exception, and always ended.
    Span startedSpan = span.startSpan();
    try {
      runnable.run();
    } catch (Exception e) {
      startedSpan.recordException(e).setStatus(StatusCode.ERROR);
      throw e;
    } finally {
      startedSpan.end();
    }
  }

  /**
   * Sends all required metrics for a query
   *
   * @param startTime the start time, as obtained with {@link System#nanoTime()}
   * @param success if the query was a success
   * @param subtype the subtype of the query
   * @param tableName the name of the table targeted by the query
   */
  public static void sendQueryMetrics(
      long startTime, boolean success, String subtype, String tableName) {
    // - 1 -
    // Send the query time
    long queryTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
    // The same tags are used for the histogram and the hit counter, so both series share
    // dimensions. Map.of throws NullPointerException if subtype or tableName is null.
    Map<String, String> tags =
        Map.of(
            "type",
            "database",
            "subtype",
            subtype,
            "success",
            Boolean.toString(success),
            "table.name",
            tableName);
    // The elapsed time is truncated to whole milliseconds, e.g. 2,700,000 ns becomes 2 ms.
    MetricsUtil.sendHistogram("query.time", tags, queryTime);

    // - 2 -
    // Send the query hit
    MetricsUtil.sendSum("query.hit", tags);
  }

  /**
   * Create a new Epoch and sends the corresponding metrics
   *
   * @param epochCreator the {@link IEpochCreator Epoch Creator}
   * @param branchName the name of the branch
   * @param isShadow whether to create a shadow Epoch
   * @param databaseId the database ID for metrics dimension
   * @return the new Epoch
   */
  public static IEpoch createDatabaseEpochWithObservability(
      IEpochCreator epochCreator, String branchName, boolean isShadow, DatabaseId databaseId) {
    IEpoch epoch = epochCreator.createNewEpoch(branchName, isShadow);
    // Counted only once the epoch has been created; if createNewEpoch throws, nothing is sent.
    MetricsUtil.sendSum("database.epoch.added", Map.of("database.id", databaseId.getId()));
    return epoch;
  }
}
