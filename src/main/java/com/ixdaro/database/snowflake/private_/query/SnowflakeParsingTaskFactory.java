package com.ixdaro.database.snowflake.private_.query;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.observability.CountedObject;
import com.ixdaro.database.internal.observability.DataSize;
import com.ixdaro.database.internal.observability.ObjectCount;
import com.ixdaro.database.internal.query.AggregateQueryResultStats;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.sql.internal.jdbc.query.IResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcParsingTaskFactory;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetConversionTask;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetHolder;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetToAggregateQueryResultConverterTaskFactory;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Objects;
import java.util.concurrent.CountedCompleter;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Value;

import net.snowflake.client.api.resultset.SnowflakeResultSet;
import net.snowflake.client.api.resultset.SnowflakeResultSetSerializable;
import net.snowflake.client.internal.core.ResultSetRetrieveConfigUtil;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jspecify.annotations.Nullable;

public class SnowflakeParsingTaskFactory extends JdbcParsingTaskFactory {

  /** Initial maximum number of rows per splitted result set. */
  private static final int INITIAL_RESULT_SET_SIZE_LIMIT = 1_000_000;

  /** Scaling factor for the maximum number of rows per splitted result set. */
  private static final int RESULT_SET_SIZE_INCREASE_FACTOR = 2;

  /** Maximum number of rows per splitted result set. */
  private final int maxResultSetSize;

  /** Expected number of results set to split into. */
  private final int idealResultSetCount;

  /**
   * Constructor.
   *
   * @param readerFactory Factory of the readers
   * @param maxResultSetSize The maximum number of rows per split result set, or a non-positive
   *     value to detect it automatically.
   * @param targetNumTasks The target number of splits.
   */
  public SnowflakeParsingTaskFactory(
      final IResultSetReaderFactory readerFactory,
      final int maxResultSetSize,
      final int targetNumTasks) {
    // A non-positive maxResultSetSize selects the automatic sizing in splitResultSet; a positive
    // one is used as is.
    super(readerFactory);
    this.maxResultSetSize = maxResultSetSize;
    this.idealResultSetCount = targetNumTasks;
  }

  public List<ResultSetConversionTask> buildParsingTasks(
      final CancellableCountedCompleter<?> parent,
      final IPartitionedAggregateResultAcceptor acceptor,
      final ResultSetHolder resultSetHolder,
      final SqlResultModel resultModel,
      final AggregateRunnableQuery runnableQuery,
      final Supplier<String> queryToDisplayInLogs,
      final AggregateQueryResultStats aggregateQueryResultStats) {
    // This must run before splitting, because splitting closes the holder's result set while the
    // split tasks still need this config to fetch their parts.
    final SnowflakeResultSetSerializable.ResultSetRetrieveConfig resultSetRetrieveConfig =
        ResultSetRetrieveConfigUtil.getConfig(resultSetHolder.getResultSet());
    final List<SnowflakeResultSetSerializable> resultSets =
        this.splitResultSet(queryToDisplayInLogs, resultSetHolder);

    // Tags the upper span with the number of result set splits.
    ObservabilityUtil.tagCurrentSpan(
        ObservabilityUtil.TAG_SNOWFLAKE_RESULTSET_COUNT, () -> String.valueOf(resultSets.size()));
    // Tags the upper span with the stats of the result set splits.
    final List<StreamStats> stats =
        resultSets.stream()
            .map(StreamStats::fromResultSet)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    // QueryResultStats is built inside the lambdas, so it is computed only if the log level or the
    // span actually uses it.
    DatabaseLoggerConstants.QUERY_HANDLING_LOGGER
        .fine(() -> "Query statistics : " + QueryResultStats.of(stats).toString());
    ObservabilityUtil.tagCurrentSpan(
        ObservabilityUtil.TAG_SNOWFLAKE_RESULTSET_STATS,
        () -> QueryResultStats.of(stats).toString());

    // Each split becomes one conversion task, and each task gets its own converter factory.
    return resultSets.stream()
        .map(
            resultSet ->
                this.createConversionTask(
                    parent,
                    resultSet,
                    resultSetRetrieveConfig,
                    () ->
                        this.getResultSetConverterTaskFactory(
                            resultModel,
                            runnableQuery,
                            acceptor,
                            queryToDisplayInLogs,
                            aggregateQueryResultStats)))
        .toList();
  }

  /**
   * Retrieves the {@link ResultSet} and splits it in multiple data sets.
   *
   * @param querySupplier Supplies the query that was run
   * @param resultSetHolder Holder of the result set
   * @return List of SnowflakeResultSetSerializable
   */
  private List<SnowflakeResultSetSerializable> splitResultSet(
      final Supplier<String> querySupplier, final ResultSetHolder resultSetHolder) {
    final List<SnowflakeResultSetSerializable> resultSets;
    try {
      resultSets = this.splitResultSet(resultSetHolder.getResultSet());
    } catch (final SQLException e) {
      throw new IxdaRoRuntimeException(
          "Failed to run SQL query on Snowflake: " + querySupplier.get(), e);
    } finally {
      // The holder is closed whether splitting succeeds or fails. The splits are later fetched
      // through the retrieve config, not this result set.
      resultSetHolder.closeIfNotClosed();
    }
    return resultSets;
  }

  /**
   * Splits the result set into multiple.
   *
   * @param result The (potentially open) result set to split.
   * @return Splits of the result set.
   * @throws SQLException If an error occurred when getting the split results set.
   */
  private List<SnowflakeResultSetSerializable> splitResultSet(final ResultSet result)
      throws SQLException {
    final SnowflakeResultSet resultSet =
        result.unwrap(SnowflakeResultSet.class);
    // tags the upper span with the Snowflake Query ID.
    ObservabilityUtil.tagCurrentSpan(
        ObservabilityUtil.TAG_SNOWFLAKE_QUERY_ID,
        () -> {
          // A failed query ID lookup is logged and does not abort the split.
          try {
            return resultSet.getQueryID();
          } catch (final SQLException exception) {
            DatabaseLoggerConstants.QUERY_HANDLING_LOGGER
                .severe(() -> ExceptionUtils.getStackTrace(exception));
            return "";
          }
        });
    if (this.maxResultSetSize > 0) {
      // A size was given as parameter.
      // We use it without further changes.
      return resultSet.getResultSetSerializables(this.maxResultSetSize);
    }

    // "Auto" mode. Let's find the best size.
    int size = INITIAL_RESULT_SET_SIZE_LIMIT;
    List<SnowflakeResultSetSerializable> currentSplit =
        resultSet.getResultSetSerializables(INITIAL_RESULT_SET_SIZE_LIMIT);
    // Doubling the rows per split lowers the split count until it reaches or drops below
    // idealResultSetCount. The loop keeps the last split with at least that many parts, unless the
    // very first try is already below it. For example, with an ideal of 4, sizes of 1M, 2M and 4M
    // giving 10, 5 and 3 parts return the 5-part split.
    while (true) {
      final List<SnowflakeResultSetSerializable> newSplit =
          resultSet.getResultSetSerializables(size);
      if (newSplit.size() == this.idealResultSetCount) {
        // Found the perfect size! Great!
        return newSplit;
      }
      if (newSplit.size() < this.idealResultSetCount) {
        // This split has too few parts, keep the previous one.
        return currentSplit;
      }
      // The size was too small, we need to increase it and retry
      currentSplit = newSplit;
      size *= RESULT_SET_SIZE_INCREASE_FACTOR;
    }
  }

  /**
   * Creates a conversion task for the given result set.
   *
   * @param parent Parent task
   * @param resultSetSerializable Result set to convert
   * @param resultSetRetrieveConfig Configuration to retrieve the result set
   * @param converterFactorySupplier Supplier of the result set converters
   * @return Result set converter task
   */
  ResultSetConversionTask createConversionTask(
      final CountedCompleter<?> parent,
      final SnowflakeResultSetSerializable resultSetSerializable,
      final SnowflakeResultSetSerializable.ResultSetRetrieveConfig resultSetRetrieveConfig,
      final Supplier<ResultSetToAggregateQueryResultConverterTaskFactory>
          converterFactorySupplier) {
    // The part is fetched only when the task asks for it, so no data is loaded while the tasks are
    // being built.
    final Supplier<ResultSet> resultSetSupplier =
        () -> {
          try {
            return resultSetSerializable.getResultSet(resultSetRetrieveConfig);
          } catch (final SQLException e) {
            // Fetch failures surface as unchecked exceptions because Supplier cannot throw
            // SQLException.
            throw new IxdaRoRuntimeException(
                "Failed to extract result set from serialized query result.", e);
          }
        };
    return new ResultSetConversionTask(
        parent, resultSetSupplier, converterFactorySupplier.get());
  }

  @Value
  private static class StreamStats {

    /**
     * Returns null when any statistic cannot be read. The failure is logged at info level and the
     * caller filters the null out.
     */
    public static @Nullable StreamStats fromResultSet(final SnowflakeResultSetSerializable resultSet) {
      try {
        return new StreamStats(
            resultSet.getRowCount(),
            resultSet.getCompressedDataSizeInBytes(),
            resultSet.getUncompressedDataSizeInBytes()
        );
      } catch (final SQLException e) {
        DatabaseLoggerConstants.QUERY_HANDLING_LOGGER.log(java.util.logging.Level.INFO, "Failed to retrieve statistics from result set serializable.", e);
        return null;
      }
    }

    long rowCount;
    long compressedSizeInBytes;
    long uncompressedSizeInBytes;
  }

  @Builder
  private static class QueryResultStats {
    /**
     * With an empty list, the counts and sums are 0, the averages are 0 and the maxima are
     * Long.MIN_VALUE, following LongSummaryStatistics. Averages are truncated to long, so 3 rows
     * over 2 streams gives 1.
     */
    private static QueryResultStats of(final List<StreamStats> stats) {
      final LongSummaryStatistics rowCountPerStream =
          stats.stream().mapToLong(StreamStats::getRowCount).summaryStatistics();
      final LongSummaryStatistics compressedSizePerStream =
          stats.stream().mapToLong(StreamStats::getCompressedSizeInBytes).summaryStatistics();
      final LongSummaryStatistics uncompressedSizePerStream =
          stats.stream().mapToLong(StreamStats::getUncompressedSizeInBytes).summaryStatistics();
      return QueryResultStats.builder()
          .streamCount(new ObjectCount(CountedObject.STREAM, rowCountPerStream.getCount()))
          .totalRowCount(new ObjectCount(CountedObject.ROW, rowCountPerStream.getSum()))
          .averageRowCount(
              new ObjectCount(CountedObject.ROW, (long) rowCountPerStream.getAverage()))
          .maxRowCount(new ObjectCount(CountedObject.ROW, rowCountPerStream.getMax()))
          .totalCompressedSize(new DataSize(compressedSizePerStream.getSum()))
          .averageCompressedSize(new DataSize((long) compressedSizePerStream.getAverage()))
          .maxCompressedSize(new DataSize(compressedSizePerStream.getMax()))
          .totalUncompressedSize(new DataSize(uncompressedSizePerStream.getSum()))
          .averageUncompressedSize(new DataSize((long) uncompressedSizePerStream.getAverage()))
          .maxUncompressedSize(new DataSize(uncompressedSizePerStream.getMax()))
          .build();
    }

    @Override
    public String toString() {
      return "streamCount="
          + this.streamCount
          + ", totalRowCount="
          + this.totalRowCount
          + ", averageRowCount="
          + this.averageRowCount
          + ", maxRowCount="
          + this.maxRowCount
          + ", totalCompressedSize="
          + this.totalCompressedSize
          + ", averageCompressedSize="
          + this.averageCompressedSize
          + ", maxCompressedSize="
          + this.maxCompressedSize
          + ", totalUncompressedSize="
          + this.totalUncompressedSize
          + ", averageUncompressedSize="
          + this.averageUncompressedSize
          + ", maxUncompressedSize="
          + this.maxUncompressedSize;
    }

    /**
     * The builder and toString read these fields. That is why the unused-field warnings are
     * suppressed.
     */
    private final ObjectCount streamCount;
    @SuppressWarnings("unused")
    private final ObjectCount totalRowCount;
    @SuppressWarnings("unused")
    private final ObjectCount averageRowCount;
    @SuppressWarnings("unused")
    private final ObjectCount maxRowCount;
    @SuppressWarnings("unused")
    private final DataSize totalCompressedSize;
    @SuppressWarnings("unused")
    private final DataSize averageCompressedSize;
    @SuppressWarnings("unused")
    private final DataSize maxCompressedSize;
    @SuppressWarnings("unused")
    private final DataSize totalUncompressedSize;
    @SuppressWarnings("unused")
    private final DataSize averageUncompressedSize;
    @SuppressWarnings("unused")
    private final DataSize maxUncompressedSize;
  }
}
