package com.ixdaro.database.clickhouse.private_.query;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.clickhouse.internal.ClickhouseConfiguration;
import com.ixdaro.database.clickhouse.internal.query.reader.IClickhouseRecordReader;
import com.ixdaro.database.clickhouse.private_.query.result.ClickhouseRecordReader;
import com.ixdaro.database.clickhouse.private_.query.result.ResponseCursor;
import com.ixdaro.database.clickhouse.private_.query.result.ResponseReaderFactory;
import com.ixdaro.database.clickhouse.private_.version.ClickhouseDataVersion;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.observability.CountedObject;
import com.ixdaro.database.internal.observability.DataSize;
import com.ixdaro.database.internal.observability.ObjectCount;
import com.ixdaro.database.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.internal.query.QueryExceptionUtil;
import com.ixdaro.database.internal.query.QueryUtil;
import com.ixdaro.database.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultColumn;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.sql.internal.schema.SqlSchemaHelper;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.internal.pool.impl.PoolFactoryPlugin;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.util.NamedThreadFactory;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.function.TriFunction;
import com.ixdaro.tech.core.internal.observability.Observability;
import com.ixdaro.tech.core.internal.util.ErrorUtil;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;
import com.clickhouse.client.api.metrics.OperationMetrics;
import com.clickhouse.client.api.metrics.ServerMetrics;
import com.clickhouse.client.api.query.QuerySettings;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.languages.Dialect;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AllArgsConstructor;

import org.crac.Context;
import org.crac.Core;
import org.crac.Resource;

/** See {@link QueryUtil}. */
public class ClickhouseQueryUtil {

  private ClickhouseQueryUtil() {
    // Utility class
  }

  private static final Logger LOGGER = TechLoggerConstants.THREADS_LOGGER;

  /**
   * The PL/SQL dialect is extended with the "->" operator so ClickHouse lambda arrows are kept as
   * one token.
   */
  private static final SqlFormatter.Formatter CLICKHOUSE_SQL_FORMATTER =
      SqlFormatter.of(Dialect.PlSql).extend(cfg -> cfg.plusOperators(new String[] {"->"}));

  /** Prefix for the Clickhouse working threads. */
  private static final String CLICKHOUSE_THREAD_PREFIX = "clickhouse";

  /** Prefix for the fork join pool of the Clickhouse requests. */
  private static final String CLICKHOUSE_FJP_PREFIX = "ixdaro-clickhouse-fjp";

  private static final String CLICKHOUSE_SQL_EXECUTOR_PREFIX = "clickhouse-sql";

  /** The {@link ForkJoinPool} to pre-process the Clickhouse queries. */
  static final ForkJoinPool THREAD_POOL =
      PoolFactoryPlugin.getFactory("MONITORED_POOL").create(CLICKHOUSE_FJP_PREFIX);

  private static final ExecutorService SQL_EXECUTOR_SERVICE =
      Executors.newCachedThreadPool(new NamedThreadFactory(CLICKHOUSE_SQL_EXECUTOR_PREFIX));

  private static final String ERROR_MESSAGE = "Failed to run SQL query on ClickHouse: ";
  private static final AtomicLong QUERY_ID_GENERATOR = new AtomicLong();

  /** The CRaC (Coordinated Restore at Checkpoint) resource handler, kept strongly referenced. */
  private static final Resource CRAC_HANDLER =
      new Resource() {
        @Override
        public void beforeCheckpoint(Context<? extends Resource> context) {
          // Just wait for a bit before checkpoint, to ensure all query-related
          // background work is complete
          if (!THREAD_POOL.awaitQuiescence(1, TimeUnit.SECONDS)) {
            LOGGER.warning(
                () -> "[CRaC] There is still some Clickhouse query work before checkpointing");
          }
        }

        @SuppressWarnings("java:S1119")
        @Override
        public void afterRestore(Context<? extends Resource> context) {
          int currentParallelism = THREAD_POOL.getParallelism();
          // A restored process may see a different processor count than the one that checkpointed,
          // so parallelism is realigned only when the two differ.
          int newParallelism = IPlatform.CURRENT_PLATFORM.getProcessorCount();

          if (newParallelism != currentParallelism) {
            try {
              THREAD_POOL.setParallelism(newParallelism);
              LOGGER.info(
                  () ->
                      String.format(
                          "[CRaC] Adjusted Clickhouse thread pool parallelism from %d to %d",
                          currentParallelism, newParallelism));
            } catch (UnsupportedOperationException | SecurityException e) {
              LOGGER.warning(
                  () ->
                      String.format(
                          "[CRaC] Pool does not support dynamic parallelism adjustment, using previous value %d instead of new value %d",
                          currentParallelism, newParallelism));
            } catch (Exception e) {
              // Any other error is also only logged, so restore always continues.
              LOGGER.log(
                  Level.WARNING,
                  String.format(
                      "[CRaC] Unexpected error while adjusting thread pool parallelism from %d to %d",
                      currentParallelism, newParallelism),
                  e);
            }
          }
        }
      };

  static {
    // manually add the CRaC (Coordinated Restore at Checkpoint) resource handler
    Core.getGlobalContext().register(CRAC_HANDLER);
  }

  /**
   * Runs the provided {@code query} on the given {@code data}.
   *
   * <p>The current thread will block until the result is completed, delegating the query work to
   * the clickhouse thread pool instead.
   *
   * @apiNote because {@code query} is a {@link ComputedQueryWithNamedParameters}, all expected
   *     errors are thrown as {@link IxdaRoRuntimeException} exceptions.
   */
  public static ClickhouseResponse runQuery(
      ClickhouseConfiguration config, ComputedQueryWithNamedParameters computedQuery) {
    // Both completion consumers are null, so the result and any error reach this thread only
    // through the holder's future.
    final ConcurrencyUtils.BlockingQueryHolder<ClickhouseResponse, ClickhouseQueryTask>
        preparedAction =
            ConcurrencyUtils.createBlockingTask(
                parent -> prepareQueryTask(parent, config, computedQuery, null, null),
                (q, error) -> createQueryError(computedQuery, error));
    final ClickhouseQueryTask queryTask = preparedAction.getQueryTask();

    try {
      // The work runs in THREAD_POOL; this thread only waits on the future below.
      runClickhouseTask(queryTask);
      return preparedAction.getResult().get();
    } catch (InterruptedException e) {
      // The interrupt flag is restored before wrapping, so callers up the stack still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw createQueryError(computedQuery, e);
    } catch (ExecutionException e) {
      // An IxdaRoRuntimeException is rethrown as is, so its message is not wrapped a second
      // time.
      if (ErrorUtil.causedBy(e, IxdaRoRuntimeException.class)) {
        Throwable cause = e.getCause();
        while (cause != null && !(cause instanceof IxdaRoRuntimeException)) {
          cause = cause.getCause();
        }
        if (cause != null) {
          throw (IxdaRoRuntimeException) cause;
        }
      }
      // A timeout anywhere in the cause chain is reported as a client-side close rather than a
      // generic failure.
      if (ErrorUtil.causedBy(e, TimeoutException.class)) {
        throw new IxdaRoRuntimeException(
            "SQL query was closed by client (possible timeout): "
                + computedQuery.getQuery()
                + ".",
            e);
      }
      throw createQueryError(computedQuery, e);
    }
  }

  private static RuntimeException createQueryError(
      ComputedQueryWithNamedParameters sqlQuery, Throwable error) {
    return new IxdaRoRuntimeException(ERROR_MESSAGE + sqlQuery.getQuery(), error);
  }

  /**
   * Format a query.
   *
   * @param sql the SQL query.
   * @return the formatted SQL query.
   */
  public static String formatSql(String sql) {
    return CLICKHOUSE_SQL_FORMATTER.format(sql);
  }

  /**
   * Prepares a {@link ClickhouseQueryTask} to run the given {@code query} on the provided {@code
   * data}.
   *
   * @param parent the cell level {@link CountedCompleter} that called this method.
   * @param config the Configuration needed for querying clickhouse
   * @param computedQuery the query to evaluate.
   * @param regularCompletion the optional consumer to be called on successful completion of the
   *     query (if any).
   * @param exceptionalCompletion the optional consumer to be called on exceptional completion of
   *     the query (if any).
   * @return a prepared {@link ClickhouseQueryTask} that will execute the given {@code query} on the
   *     provided {@code data} on the clickhouse forkJoinTask.
   * @apiNote when used to create a root task (i.e. with a {@code null parent} you <b>must</b>
   *     ensure that the method is run from another Clickhouse thread (i.e. in a {@link
   *     ClickhouseQueryTask} or with {@link #submitClickhouseTask(ForkJoinTask)} or {@link
   *     #runClickhouseTask(CountedCompleter)}.
   */
  public static ClickhouseQueryTask prepareQueryTask(
      CountedCompleter<?> parent,
      ClickhouseConfiguration config,
      ComputedQueryWithNamedParameters computedQuery,
      @Nullable Consumer<ClickhouseResponse> regularCompletion,
      @Nullable Consumer<Throwable> exceptionalCompletion) {
    // The timeout should have already been set before this point.
    if (computedQuery.getQuery().getTimeout() == null) {
      throw new IxdaRoRuntimeException(
          "Timeout should have been set for query "
              + computedQuery.getQuery().getSql()
              + ".");
    }

    // The span is built unstarted; supplyInSpan runs the preparation inside it.
    SpanBuilder requestPreparationSpan =
        ObservabilityUtil.buildSpanNotStarted(Span.current(), "Clickhouse query preparation");
    return ObservabilityUtil.supplyInSpan(
        requestPreparationSpan,
        () ->
            doPrepareQueryTask(
                parent, config, computedQuery, regularCompletion, exceptionalCompletion));
  }

  private static ClickhouseQueryTask doPrepareQueryTask(
      CountedCompleter<?> parent,
      ClickhouseConfiguration config,
      ComputedQueryWithNamedParameters computedQuery,
      @Nullable Consumer<ClickhouseResponse> regularCompletion,
      @Nullable Consumer<Throwable> exceptionalCompletion) {
    final ClickhouseRequest request =
        prepareRequest(config, computedQuery.getQuery());
    // The span is tagged with the same query id sent to the server, so a trace can be matched to
    // the server-side query.
    ObservabilityUtil.tagCurrentSpan("clickhouse-query-id", request::getQueryId);

    return new ClickhouseQueryTask(
        parent, config, request, computedQuery, regularCompletion, exceptionalCompletion);
  }

  public static ClickhouseRequest prepareRequest(
      ClickhouseConfiguration clickhouseConfiguration, ExecutableQueryWithNamedParameters sqlQuery) {
    final Duration realTimeout = DatabaseQueryUtil.getSafeTimeout(sqlQuery.getTimeout());
    QuerySettings querySettings = new QuerySettings();
    // The id is chosen on the client, so the same id can later be passed to
    // getQueryInterruptionCallback.
    querySettings.setQueryId(resolveQueryId());
    // ClickHouse takes whole seconds: the timeout is rounded up, so a 2.9 s timeout is sent as 3
    // and the client's own timeout stops the query first.
    querySettings.setMaxExecutionTime((int) realTimeout.plusNanos(999_999_999).toSeconds());
    return new ClickhouseRequest(
        clickhouseConfiguration.getClient(),
        sqlQuery.getSql(),
        sqlQuery.getParameters(),
        querySettings);
  }

  private static String resolveQueryId() {
    Span currentSpan = Span.current();
    // Inside a valid span the id is traceId-spanId-counter, for example <trace>-<span>-7. The
    // counter keeps ids distinct for several queries under one span. Outside a span a random UUID
    // is used.
    if (currentSpan.getSpanContext().isValid()) {
      return String.join(
          "-",
          currentSpan.getSpanContext().getTraceId(),
          currentSpan.getSpanContext().getSpanId(),
          String.valueOf(QUERY_ID_GENERATOR.getAndIncrement()));
    } else {
      return UUID.randomUUID().toString();
    }
  }

  /**
   * Computes the given query on the provided version.
   *
   * @param version the version on which the query is computed.
   * @param apiQuery the query.
   * @return the computed query.
   */
  public static ComputedQueryWithNamedParameters compute(
      ClickhouseDataVersion version, UnifiedApiQuery apiQuery) {
    SpanBuilder queryPrepSpan = Observability.getSpanBuilder("Clickhouse query computation");
    return ObservabilityUtil.supplyInSpan(queryPrepSpan, () -> doCompute(version, apiQuery));
  }

  private static ComputedQueryWithNamedParameters doCompute(
      ClickhouseDataVersion version, UnifiedApiQuery apiQuery) {
    final ClickhouseQueryComputer computer = ClickhouseQueryComputer.buildComputer(version, apiQuery);
    try {
      return computer.compute();
    } catch (final Exception e) {
      // Any failure while computing is wrapped with the API query text, so the caller sees which
      // query failed.
      throw new IxdaRoRuntimeException("Failed to compute query: " + apiQuery + ".", e);
    }
  }

  // region Clickhouse Thread Pool
  /**
   * Submit a task to the Clickhouse forkJoin pool.
   *
   * @param task the task to be submitted to the Clickhouse forkJoinPool.
   */
  public static void submitClickhouseTask(ForkJoinTask<?> task) {
    ConcurrencyUtils.submitInPool(THREAD_POOL, task);
  }

  /**
   * Runs a task in the Clickhouse forkJoin pool.
   *
   * @param task the task to be run in the Clickhouse forkJoinPool.
   */
  public static void runClickhouseTask(CountedCompleter<?> task) {
    ConcurrencyUtils.runInPool(THREAD_POOL, task);
  }

  /** Asynchronously asks the server to kill the query with the given id. */
  public static void getQueryInterruptionCallback(ClickhouseConfiguration config, String queryId) {
    // The KILL statement runs on its own cached executor, never on a THREAD_POOL worker. This
    // method returns without waiting for the server's answer.
    SQL_EXECUTOR_SERVICE.submit(
        () -> {
          // Backslashes are escaped before quotes so the backslashes added for quotes are not
          // doubled. An id like a'b becomes a\'b. A null id becomes the text null.
          final String escapedQueryId =
              String.valueOf(queryId).replace("\\", "\\\\").replace("'", "\\'");
          config
              .getClient()
              .query(String.format("KILL QUERY WHERE query_id='%s'", escapedQueryId))
              .whenComplete(
                  (summary, exception) -> {
                    // A failed cancellation is only logged; the caller is never told.
                    if (exception != null) {
                      DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.log(
                          Level.WARNING,
                          String.format("Failed to cancel query [%s] due to: ", queryId),
                          exception);
                    } else if (summary != null) {
                      DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.fine(
                          String.format("Cancelled query [%s]", queryId));
                      try {
                        // The KILL QUERY response is closed here because nothing else holds it.
                        summary.close();
                      } catch (Exception e) {
                        DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.log(
                            Level.WARNING,
                            String.format(
                                "Failed to close the result of the query [%s] due to: ", queryId),
                            e);
                      }
                    }
                  });
        });
  }
  // endregion Clickhouse Thread Pool

  public static ICursor createDictionaryCursor(
      ClickhouseResponse response, SqlResultModel resultModel, boolean dictionarizedValues) {
    return ResponseCursor.fromResponse(response, resultModel, dictionarizedValues);
  }

  public static ICursor createDictionaryCursorWrapException(
      ClickhouseResponse response,
      ComputedQueryWithNamedParameters computedQuery,
      boolean dictionarizedValues) {
    final SpanBuilder span =
        ObservabilityUtil.buildSpanNotStarted(Span.current(), "Clickhouse result Processing");
    return ObservabilityUtil.supplyInSpan(
        span,
        () ->
            doCreateResultWrapException(
                response,
                computedQuery,
                dictionarizedValues,
                ClickhouseQueryUtil::createDictionaryCursor));
  }

  private static <R> R doCreateResultWrapException(
      ClickhouseResponse response,
      ComputedQueryWithNamedParameters computedQuery,
      boolean dictionarizedValues,
      TriFunction<ClickhouseResponse, SqlResultModel, Boolean, R> resultCreator) {
    try {
      // Statistics are read after the result is built. The logging lambda runs only when FINE is
      // enabled.
      R result = resultCreator.apply(response, computedQuery.getResultModel(), dictionarizedValues);
      DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.fine(
          () -> "Query statistics : " + ResponseStats.of(response));
      ObservabilityUtil.tagCurrentSpan(
          "clickhouse-response-statistics", () -> ResponseStats.of(response).toString());
      return result;
    } catch (Exception e) {
      // Failures while building the result or reading statistics are wrapped with the query that
      // produced them.
      throw QueryExceptionUtil.wrapResultProcessingException(computedQuery.getQuery(), e);
    }
  }

  public static IRecordReader createRecordReaderWrapException(
      ClickhouseResponse response, ComputedQueryWithNamedParameters computedQuery) {
    final SpanBuilder span =
        ObservabilityUtil.buildSpanNotStarted(Span.current(), "Clickhouse result Processing");
    return ObservabilityUtil.supplyInSpan(
        span,
        () ->
            doCreateResultWrapException(
                response, computedQuery, false, ClickhouseQueryUtil::fromResponse));
  }

  /**
   * Built for get-by-key queries: null when there is no row, a reader on the single row otherwise.
   */
  @Nullable
  private static ClickhouseRecordReader fromResponse(
      ClickhouseResponse response, SqlResultModel resultModel, boolean dictionarizedValues) {

    // The response is closed on every exit, including the empty and exception paths.
    try (response) {
      final List<IClickhouseRecordReader> readers = resolveReaders(response, resultModel);

      List<IFieldType> fieldTypes =
          resultModel.getSelectionFields().stream().map(SqlResolvedSelectionField::getType).toList();
      IRecordFormat plainRecordFormat =
          SqlSchemaHelper.getPlainRecordFormat(fieldTypes, resultModel);

      ClickHouseBinaryFormatReader reader = response.getReader();
      if (reader.hasNext()) {
        // The reader must be on the first row before ClickhouseRecordReader wraps it.
        reader.next();
        ClickhouseRecordReader recordReader =
            new ClickhouseRecordReader(readers, plainRecordFormat, reader);
        // A second row makes the get-by-key check fail; it runs after the first row has been read.
        QueryUtil.ensureGetByKeyQueryHasNoMoreResult(reader.hasNext());
        return recordReader;
      } else {
        return null;
      }
    }
  }

  public static List<IClickhouseRecordReader> resolveReaders(
      ClickhouseResponse response, SqlResultModel resultModel) {
    // One reader per selection field, in selection-field order, matching the order of fieldTypes
    // in fromResponse. One field may span several SQL columns.
    final ResponseReaderFactory factory = new ResponseReaderFactory(response);

    List<IClickhouseRecordReader> readers = new ArrayList<>();
    for (final SqlResolvedSelectionField field : resultModel.getSelectionFields()) {
      List<SqlResultColumn> sqlColumns = resultModel.getSqlResultColumn(field);
      List<SanitizedColumnIdentifier> columnReferences =
          sqlColumns.stream().map(SqlResultColumn::getReference).toList();

      IClickhouseRecordReader reader =
          factory.createReader(
              columnReferences,
              field.getType(),
              ResponseReaderFactory.getCustomReaderCreator(field));
      readers.add(reader);
    }
    return readers;
  }

  @AllArgsConstructor
  public static class ResponseStats {
    private final ObjectCount rowCount;
    private final DataSize readBytes;

    public static ResponseStats of(ClickhouseResponse response) {
      // rowCount is the server's rows-to-read metric, not the number of rows returned.
      final OperationMetrics metrics = response.getQueryResponse().getMetrics();
      return new ResponseStats(
          new ObjectCount(
              CountedObject.ROW, metrics.getMetric(ServerMetrics.TOTAL_ROWS_TO_READ).getLong()),
          new DataSize(metrics.getMetric(ServerMetrics.NUM_BYTES_READ).getLong()));
    }

    @Override
    public String toString() {
      return "rowCount=" + rowCount + ", readBytes=" + readBytes;
    }
  }
}
