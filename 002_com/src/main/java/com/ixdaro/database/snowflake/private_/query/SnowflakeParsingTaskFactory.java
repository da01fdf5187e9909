package com.ixdaro.database.snowflake.private_.query;

import com.ixdaro.database.commons.internal.ObservabilityUtil;
import com.ixdaro.database.commons.internal.observability.CountedObject;
import com.ixdaro.database.commons.internal.observability.DataSize;
import com.ixdaro.database.commons.internal.observability.ObjectCount;
import com.ixdaro.database.commons.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.snowflake.api.SnowflakeDirectQuerySettings;
import com.ixdaro.database.sql.internal.jdbc.query.IResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcParsingTaskFactory;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetConversionTask;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetHolder;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetToAggregateQueryResultConverter;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlComputedQuery;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Objects;
import java.util.concurrent.CountedCompleter;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;

import net.snowflake.client.core.ResultSetRetrieveConfigUtil;
import net.snowflake.client.jdbc.SnowflakeResultSet;
import net.snowflake.client.jdbc.SnowflakeResultSetSerializable;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Instances of this class will take a parser and return a list of {@link ResultSetConversionTask}.
 * This implementation tries to split the {@link ResultSet} into multiple streams to load them in
 * parallel. It takes as argument a number k of tasks to return. This number is used only as a
 * minimum. If the number of streams exceed this value, that number will be returned as is.
 */
public class SnowflakeParsingTaskFactory extends JdbcParsingTaskFactory {

	private static final Logger LOGGER = Logger.getLogger(SnowflakeParsingTaskFactory.class.getName());
	/**
	 * The initial limit on result set size used when splitting the {@link ResultSet} from the driver.
	 */
	private static final int INITIAL_RESULT_SET_SIZE_LIMIT = 1_000_000;
	/**
	 * The factor by which the result set size limit is increased in each iteration.
	 */
	private static final double RESULT_SET_SIZE_INCREASE_FACTOR = 2d;
	private final SnowflakeDirectQuerySettings settings;
	/**
	 * Target number of parsing tasks when maxResultSetSize is not set. The search treats it as a
	 * minimum, so more streams may be returned.
	 */
	private final int idealResultSetCount;

	/**
	 * Constructor of {@link SnowflakeParsingTaskFactory}.
	 *
	 * @param resultSetReaderFactory The {@link IResultSetReaderFactory} to use.
	 * @param settings               The settings.
	 * @param idealResultSetCount    Ideal number of tasks.
	 */
	public SnowflakeParsingTaskFactory(
			final IResultSetReaderFactory resultSetReaderFactory,
			final SnowflakeDirectQuerySettings settings,
			final int idealResultSetCount
	) {
		super(resultSetReaderFactory);
		this.settings = settings;
		this.idealResultSetCount = idealResultSetCount;
	}

	@Override
	public List<ResultSetConversionTask> buildParsingTasks(
			final CountedCompleter<?> parent,
			final IPartitionedAggregateResultAcceptor acceptor,
			final ResultSetHolder resultSetHolder,
			final ISqlComputedQuery<ExecutableQueryWithPositionalParameters> query,
			final AggregateRunnableQuery runnableQuery) {
		// The retrieve config must be read before splitting, because splitting closes the holder's
		// result set. Each serializable later reopens its own data with this config.
		final SnowflakeResultSetSerializable.ResultSetRetrieveConfig resultSetRetrieveConfig =
				ResultSetRetrieveConfigUtil.getConfig(resultSetHolder.getResultSet());
		final List<SnowflakeResultSetSerializable> resultSets =
				splitResultSet(query.getQuery(), resultSetHolder);
		ObservabilityUtil.tagCurrentSpan(
				"snowflake-resultset-count",
				() -> String.valueOf(resultSets.size()));
		final List<StreamStats> stats = resultSets.stream()
				.map(StreamStats::fromResultSet)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
		// The statistics string is built only if FINE logging is enabled.
		LOGGER.fine(() -> "Query statistics : " + QueryResultStats.of(stats).toString());
		ObservabilityUtil.tagCurrentSpan(
				"snowflake-resultset-statistics",
				() -> QueryResultStats.of(stats).toString()
		);
		// One task per stream. getResultSetConverter is called once for each task, inside
		// createConversionTask.
		return resultSets.stream()
				.map(resultSet -> createConversionTask(
						parent,
						resultSet,
						resultSetRetrieveConfig,
						query.getQuery(),
						() -> getResultSetConverter(query, runnableQuery),
						acceptor))
				.collect(Collectors.toUnmodifiableList());
	}

	/**
	 * Splits the given result set in smaller ones for processing each.
	 *
	 * @param query  the query to be executed
	 * @return the list of all the subresults to be computed
	 */
	private List<SnowflakeResultSetSerializable> splitResultSet(
			final ExecutableQueryWithPositionalParameters query,
			final ResultSetHolder resultSetHolder) {
		final List<SnowflakeResultSetSerializable> resultSets;
		try {
			resultSets = splitResultSet(resultSetHolder.getResultSet());
		} catch (final SQLException sqlException) {
			throw new IxdaRoRuntimeException("Failed to run SQL query on Snowflake: " + query, sqlException);
		} finally {
			// The driver result set is closed whether or not splitting succeeds. Data is read
			// afterwards only through the serializables.
			resultSetHolder.closeIfNotClosed();
		}
		return resultSets;
	}

	private List<SnowflakeResultSetSerializable> splitResultSet(final ResultSet resultSet) throws SQLException {
		final SnowflakeResultSet snowflakeResultSet = resultSet.unwrap(SnowflakeResultSet.class);
		ObservabilityUtil.tagCurrentSpan(
				"snowflake-query-id",
				() -> {
					try {
						return snowflakeResultSet.getQueryID();
					} catch (final SQLException exception) {
						LOGGER.severe(() -> ExceptionUtils.getStackTrace(exception));
						// A failure to read the query id is logged and tagged as an empty string.
						// It never fails the split.
						return "";
					}
				}
		);

		// A positive maxResultSetSize fixes the chunk size and skips the search below. Zero or a
		// negative value starts the search.
		if (settings.maxResultSetSize() > 0) {
			return snowflakeResultSet.getResultSetSerializables(settings.maxResultSetSize());
		}

		// Iterate on the size of the chunks in order to determine the right one.
		int size = INITIAL_RESULT_SET_SIZE_LIMIT;
		// Kept as a fallback. If the first split already has fewer streams than
		// idealResultSetCount, this split at the initial limit is returned.
		List<SnowflakeResultSetSerializable> previousSplit = snowflakeResultSet.getResultSetSerializables(size);
		while (true) {
			final List<SnowflakeResultSetSerializable> newSplit = snowflakeResultSet.getResultSetSerializables(size);
			// Doubles the limit until the stream count reaches idealResultSetCount or drops below
			// it. Example with ideal 4: 1M gives 10 streams, 2M gives 6, 4M gives 3, so the
			// 6-stream split at 2M is returned.
			if (newSplit.size() == idealResultSetCount) {
				return newSplit;
			} else if (newSplit.size() < idealResultSetCount) {
				return previousSplit;
			}

			previousSplit = newSplit;
			// The compound assignment narrows the double product back to an int.
			size *= RESULT_SET_SIZE_INCREASE_FACTOR;
		}
	}

	/**
	 * Returns a {@link ResultSetConversionTask} that can be used to read and aggregate the provided result set.
	 *
	 * @param parent                      The {@link CountedCompleter parent} to use to create the task.
	 * @param resultSetSerializable       The result set stream to process.
	 * @param resultSetRetrieveConfig     The {@link SnowflakeResultSetSerializable.ResultSetRetrieveConfig} to
	 *                                    use to get {@link ResultSet} objects.
	 * @param query                       The original query that generate the stream given in
	 *                                    {@code resultSetSerializable}.
	 * @param converterSupplier           The supplier of the converter used by this task.
	 * @param acceptor                    Acceptor for the aggregated result.
	 * @return An appropriate {@link ResultSetConversionTask}.
	 */
	ResultSetConversionTask createConversionTask(
			final CountedCompleter<?> parent,
			final SnowflakeResultSetSerializable resultSetSerializable,
			final SnowflakeResultSetSerializable.ResultSetRetrieveConfig resultSetRetrieveConfig,
			final ExecutableQueryWithPositionalParameters query,
			final Supplier<ResultSetToAggregateQueryResultConverter> converterSupplier,
			final IPartitionedAggregateResultAcceptor acceptor) {
		// The result set is fetched lazily, only when the task asks for it. A driver failure
		// surfaces then as an unchecked exception.
		final Supplier<ResultSet> resultSetSupplier = () -> {
			try {
				return resultSetSerializable.getResultSet(resultSetRetrieveConfig);
			} catch (final SQLException e) {
				throw new IxdaRoRuntimeException(
						"Failed to extract result set from serialized query result.", e);
			}
		};
		return new ResultSetConversionTask(
				parent,
				query,
				acceptor,
				resultSetSupplier,
				converterSupplier.get());
	}

	/**
	 * Statistics of a {@link SnowflakeResultSetSerializable}.
	 */
	@Data
	private static final class StreamStats {

		/**
		 * Number of rows in the stream.
		 */
		private final long rowCount;
		/**
		 * Size of the stream when it is compressed.
		 */
		private final long compressedSizeInBytes;
		/**
		 * Size of the stream when it is uncompressed.
		 */
		private final long uncompressedSizeInBytes;

		/**
		 * Builds itself from the given {@link SnowflakeResultSetSerializable}.
		 *
		 * @param resultSet the result set to use.
		 * @return The {@link StreamStats} or <code>null</code> if result set has no statistics (if {@link
		 * SQLException} has been thrown).
		 */
		@Nullable
		public static StreamStats fromResultSet(final SnowflakeResultSetSerializable resultSet) {
			// Each statistic may require the driver, and any SQLException makes the whole entry
			// null.
			try {
				return new StreamStats(
						resultSet.getRowCount(),
						resultSet.getCompressedDataSizeInBytes(),
						resultSet.getUncompressedDataSizeInBytes()
				);
			} catch (final SQLException e) {
				LOGGER.log(Level.INFO, "Failed to retrieve statistics from result set serializable.", e);
				return null;
			}
		}

	}

	@Builder
	private static class QueryResultStats {
		private final ObjectCount streamCount;
		private final ObjectCount totalRowCount;
		private final ObjectCount averageRowCount;
		private final ObjectCount maxRowCount;
		private final DataSize totalCompressedSize;
		private final DataSize averageCompressedSize;
		private final DataSize maxCompressedSize;
		private final DataSize totalUncompressedSize;
		private final DataSize averageUncompressedSize;
		private final DataSize maxUncompressedSize;

		/**
		 * Averages are truncated by the long cast. For example, rows 10, 10 and 11 give 10. On an
		 * empty list, the sums and averages are 0, the max values are Long.MIN_VALUE and
		 * streamCount is 0.
		 */
		private static QueryResultStats of(final List<StreamStats> stats) {
			final LongSummaryStatistics rowCountPerStream = stats
					.stream()
					.mapToLong(StreamStats::getRowCount)
					.summaryStatistics();
			final LongSummaryStatistics compressedSizePerStream = stats
					.stream()
					.mapToLong(StreamStats::getCompressedSizeInBytes)
					.summaryStatistics();
			final LongSummaryStatistics uncompressedSizePerStream = stats
					.stream()
					.mapToLong(StreamStats::getUncompressedSizeInBytes)
					.summaryStatistics();
			return QueryResultStats
					.builder()
					.streamCount(new ObjectCount(CountedObject.STREAM, rowCountPerStream.getCount()))
					.totalRowCount(new ObjectCount(CountedObject.ROW, rowCountPerStream.getSum()))
					.averageRowCount(new ObjectCount(CountedObject.ROW, (long) rowCountPerStream.getAverage()))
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
			return "streamCount=" + streamCount +
					", totalRowCount=" + totalRowCount +
					", averageRowCount=" + averageRowCount +
					", maxRowCount=" + maxRowCount +
					", totalCompressedSize=" + totalCompressedSize +
					", averageCompressedSize=" + averageCompressedSize +
					", maxCompressedSize=" + maxCompressedSize +
					", totalUncompressedSize=" + totalUncompressedSize +
					", averageUncompressedSize=" + averageUncompressedSize +
					", maxUncompressedSize=" + maxUncompressedSize;
		}
	}

}
