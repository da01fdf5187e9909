package com.ixdaro.database.snowflake.private_.query;

import com.ixdaro.database.internal.ConnectorExecutorProvider;
import com.ixdaro.database.snowflake.private_.jdbc.reader.TimestampResultSetReader;
import com.ixdaro.database.sql.api.ICustomJdbcTypeMatcher;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.jdbc.BaseResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.query.GenericJdbcFlavor;
import com.ixdaro.database.sql.internal.jdbc.query.IJdbcParsingTaskFactory;
import com.ixdaro.database.sql.internal.jdbc.query.IResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcObject;
import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.reagg.ISqlReAggregationFunction;
import com.ixdaro.tech.chunks.api.types.StandardTypes;
import com.ixdaro.tech.core.api.util.Pair;

import java.sql.Date;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.snowflake.client.api.statement.SnowflakeStatement;

/**
 * Snowflake-specific SQL flavor.
 *
 */
public class SnowflakeSqlFlavor extends GenericJdbcFlavor {

  /** The maximum size of a Snowflake result set. */
  private final int maxResultSetSize;

  /** The name of the Snowflake statement parameter holding the query tags. */
  private static final String QUERY_TAGS_PARAMETER = "QUERY_TAG";

  /**
   * Create a {@link SnowflakeSqlFlavor}.
   *
   * @param aggregationFunctionMap The map of aggregation functions for this flavor
   * @param reAggregationFunctionMap The map of re-aggregation functions for this flavor
   * @param sqlDialect information about the SQL dialect
   * @param maxResultSetSize The maximum size of a Snowflake result set
   */
  public SnowflakeSqlFlavor(
      final Map<String, ISqlAggregationFunction> aggregationFunctionMap,
      final Map<String, ISqlReAggregationFunction> reAggregationFunctionMap,
      final ISqlDialect sqlDialect,
      final int maxResultSetSize
  ) {
    // CUSTOM_MATCHER is a static field, so it is already initialized when any instance is built,
    // even though it is declared further down.
    super(aggregationFunctionMap, reAggregationFunctionMap, sqlDialect, CUSTOM_MATCHER);
    this.maxResultSetSize = maxResultSetSize;
  }

  public void addQueryTags(
      final PreparedStatement statement,
      final Map<String, String> queryTags
  ) throws SQLException {
    // Nothing is sent for a null statement or a null or empty tag map. unwrap throws SQLException
    // if the statement is not backed by the Snowflake driver.
    if (statement != null && queryTags != null && !queryTags.isEmpty()) {
      statement.unwrap(SnowflakeStatement.class).setParameter(
          QUERY_TAGS_PARAMETER,
          // Sanitize query tags content
          SnowflakeQueryUtil.sanitizeQueryTags(queryTags)
      );
    }
  }

  /**
   * Converts Java time objects into JDBC values. {@link ZonedDateTime} and {@link Instant} are
   * wrapped as TIMESTAMP, {@link LocalDate} as DATE, {@link LocalTime} as TIME and
   * {@link LocalDateTime} as a Snowflake TIMESTAMP_NTZ. Other objects are passed unchanged.
   */
  public JdbcObject transformJavaObjectToJdbc(final Object javaObject) {
    // Only the instant is kept, so the original zone is not sent.
    if (javaObject instanceof final ZonedDateTime zonedDateTimeObject) {
      return new JdbcObject(Timestamp.from(zonedDateTimeObject.toInstant()), Types.TIMESTAMP);
    }
    if (javaObject instanceof final Instant instantObject) {
      return new JdbcObject(Timestamp.from(instantObject), Types.TIMESTAMP);
    }
    if (javaObject instanceof final LocalDate localDateObject) {
      return new JdbcObject(Date.valueOf(localDateObject), JDBCType.DATE.getVendorTypeNumber());
    }
    if (javaObject instanceof final LocalTime localTimeObject) {
      // Nanoseconds of the day are truncated to milliseconds. For example, 13:45:30.123456 becomes
      // 49530123 ms.
      final long nanos = localTimeObject.toNanoOfDay();
      return new JdbcObject(
          new Time(TimeUnit.NANOSECONDS.toMillis(nanos)),
          JDBCType.TIME.getVendorTypeNumber()
      );
    }
    // The wall-clock fields are read as UTC so that they survive unchanged. For example, a local
    // 10:00 is sent as 10:00Z.
    if (javaObject instanceof final LocalDateTime localDateTimeObject) {
      // 50002: Snowflake-specific TIMESTAMP_NTZ type code
      return new JdbcObject(
          Timestamp.from(localDateTimeObject.toInstant(ZoneOffset.UTC)),
          50002
      );
    }
    // Null and any other type fall through here with no explicit JDBC type.
    return new JdbcObject(javaObject, null);
  }

  /**
   * TIMESTAMP_WITH_TIMEZONE columns read as ZonedDateTime use the Snowflake reader, and TIMESTAMP
   * columns read as LocalDateTime go through Timestamp, since the driver's getObject has no
   * LocalDateTime. Every other pair keeps the generic mapping.
   */
  public Map<Pair<JDBCType, Class<?>>, BaseResultSetReaderFactory> customReaderMapping() {
    // Specific reader to handle Snowflake timestamp types
    return Map.of(new Pair<>(JDBCType.TIMESTAMP_WITH_TIMEZONE, ZonedDateTime.class),
        TimestampResultSetReader::new,
        new Pair<>(JDBCType.TIMESTAMP, LocalDateTime.class),
        index -> new ASingleResultSetReader(index) {
          @Override
          public Object read(final ResultSet resultSet) {
            try {
              final Timestamp timestamp = resultSet.getTimestamp(getIndex());
              return timestamp == null ? null : timestamp.toLocalDateTime();
            } catch (final SQLException e) {
              throw IResultSetReader.wrapError(e, resultSet, getIndex());
            }
          }
        }
    );
  }

  public IJdbcParsingTaskFactory parsingTaskFactory(
      final IResultSetReaderFactory resultSetReaderFactory
  ) {
    // Parallelism is read on every call, so each factory picks up the provider's current setting.
    final int targetNumTasks = ConnectorExecutorProvider.INSTANCE.getQueryParallelism();
    return new SnowflakeParsingTaskFactory(resultSetReaderFactory, maxResultSetSize, targetNumTasks);
  }

  /**
   * Overloads the default matcher for JDBC TIMESTAMP columns, choosing the field type from the
   * Snowflake external type name (TIMESTAMPNTZ or TIMESTAMPLTZ).
   */
  private static final ICustomJdbcTypeMatcher CUSTOM_MATCHER = (externalJdbcType) -> {
    if (externalJdbcType.jdbcType() == JDBCType.TIMESTAMP) {
      final String typeName = externalJdbcType.externalTypeName();
      // Nullability only selects the nullable or non-nullable variant of the same field type.
      final boolean isNull = externalJdbcType.isNullable();
      // A TIMESTAMP column whose type name is neither TIMESTAMPNTZ nor TIMESTAMPLTZ causes an
      // exception rather than falling back. A null type name also throws, because switching on a
      // null string fails.
      return switch (typeName) {
        case SnowflakeSqlDialect.TIMESTAMPNTZ_TYPE ->
            isNull ?
                StandardTypes.NULLABLE_LOCAL_DATE_TIME :
                StandardTypes.LOCAL_DATE_TIME;
        case SnowflakeSqlDialect.TIMESTAMPLTZ_TYPE ->
            isNull ?
                StandardTypes.NULLABLE_TIMESTAMP :
                StandardTypes.TIMESTAMP;
        default -> throw new IllegalArgumentException("Invalid Timestamp type: " + typeName);
      };
    }
    // No overload, default mapping will be used
    return null;
  };

  public boolean usePatternToDiscoverKeyFields() {
    return true;
  }
}
