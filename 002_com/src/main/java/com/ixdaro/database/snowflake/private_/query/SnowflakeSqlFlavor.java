package com.ixdaro.database.snowflake.private_.query;

import com.ixdaro.database.snowflake.api.SnowflakeDirectQuerySettings;
import com.ixdaro.database.snowflake.private_.jdbc.reader.TimestampResultSetReader;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.jdbc.BaseResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.query.GenericJdbcFlavor;
import com.ixdaro.database.sql.internal.jdbc.query.IJdbcParsingTaskFactory;
import com.ixdaro.database.sql.internal.jdbc.query.IJdbcTypeMatcher;
import com.ixdaro.database.sql.internal.jdbc.query.IResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcObject;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.quartetfs.fwk.impl.Pair;

import java.sql.Date;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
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

import net.snowflake.client.jdbc.SnowflakeStatement;

/**
 * {@link GenericJdbcFlavor} for Snowflake.
 * <p>
 * Plugs a {@link SnowflakeParsingTaskFactory} and {@link SnowflakeTypeMatcher} into the generic
 * SQL JDBC flavor.
 */
public class SnowflakeSqlFlavor extends GenericJdbcFlavor {

  /** The name of the JDBC parameter used to set query tags at the statement level. */
  private static final String QUERY_TAGS_PARAMETER = "QUERY_TAG";


  /** The settings of the DirectQuery connection. */
  private final SnowflakeDirectQuerySettings settings;

  /**
   * Creates the flavor for Snowflake from a map of supported aggregation functions (by name)
   * with their SQL expression equivalent, as well as an SQL dialect.
   *
   * @param aggregationFunctionMap the map of supported aggregation functions
   * @param sqlDialect the SQL dialect to use
   * @param settings the settings of the DirectQuery connection
   */
  public SnowflakeSqlFlavor(final Map<String, ISqlAggregationFunction> aggregationFunctionMap,
                            final ISqlDialect sqlDialect,
                            final SnowflakeDirectQuerySettings settings) {
    // The aggregation map and dialect are handed to the generic flavor, and only the
    // Snowflake-specific hooks are overridden here.
    super(aggregationFunctionMap, sqlDialect);
    this.settings = settings;
  }

  @Override
  public IJdbcTypeMatcher jdbcTypeMatcher() {
    // One shared matcher instance serves every query.
    return SnowflakeTypeMatcher.INSTANCE;
  }

  @Override
  public void addQueryTags(PreparedStatement statement, Map<String, String> queryTags) throws SQLException {
    // A null statement, null tags or empty tags leave the statement untouched, and no unwrap is
    // attempted.
    if (statement != null && queryTags != null && !queryTags.isEmpty()) {
      // JDBC unwrap throws SQLException when the statement does not wrap a SnowflakeStatement.
      SnowflakeStatement snowflakeStatement = statement.unwrap(SnowflakeStatement.class);
      // All tags are sent as one sanitized value of the statement-level QUERY_TAG parameter.
      snowflakeStatement.setParameter(QUERY_TAGS_PARAMETER, SnowflakeQueryUtil.sanitizeQueryTags(queryTags));
    }
  }

  @Override
  public JdbcObject transformJavaObjectToJdbc(final Object javaObject) {
    // Converts java.time values to JDBC values, together with the SQL type to bind them with.
    if (javaObject instanceof ZonedDateTime) {
      // The zone is dropped and only the instant is kept, bound as a plain TIMESTAMP.
      return new JdbcObject(
          Timestamp.from(((ZonedDateTime) javaObject).toInstant()),
          Types.TIMESTAMP);
    } else if (javaObject instanceof Instant) {
      return new JdbcObject(Timestamp.from((Instant) javaObject), Types.TIMESTAMP);
    } else if (javaObject instanceof LocalDate) {
      return new JdbcObject(Date.valueOf((LocalDate) javaObject), JDBCType.DATE.getVendorTypeNumber());
    } else if (javaObject instanceof LocalTime) {
      // java.sql.Time only has millisecond precision
      final long nanos = ((LocalTime) javaObject).toNanoOfDay();
      // Sub-millisecond digits are truncated. For example, 10:00:00.123456789 becomes new
      // Time(36000123).
      return new JdbcObject(new Time(TimeUnit.NANOSECONDS.toMillis(nanos)), JDBCType.TIME.getVendorTypeNumber());
    } else if (javaObject instanceof LocalDateTime) {
      // 50002 is the Snowflake-specific type code for TIMESTAMP_NTZ
      return new JdbcObject(Timestamp.from(((LocalDateTime) javaObject).toInstant(ZoneOffset.UTC)),
          50002);
    } else {
      // Any other value is bound as is, with no SQL type attached.
      return new JdbcObject(javaObject, null);
    }
  }

  @Override
  public Map<Pair<JDBCType, Class<?>>, BaseResultSetReaderFactory> customReaderMapping() {
    // Only TIMESTAMP_WITH_TIMEZONE columns read as ZonedDateTime get a custom reader. Every other
    // pair keeps the generic mapping.
    return Map.of(
            // Reads TIMESTAMP_WITH_TIMEZONE columns mapped to java.time.ZonedDateTime
            // with the TimestampResultSetReader
            new Pair<>(JDBCType.TIMESTAMP_WITH_TIMEZONE, ZonedDateTime.class), TimestampResultSetReader::new
    );
  }

  @Override
  public IJdbcParsingTaskFactory parsingTaskFactory(
      final IResultSetReaderFactory resultSetReaderFactory, final int targetNumTasks) {
    // The connection settings reach each parsing task together with the requested task count.
    return new SnowflakeParsingTaskFactory(resultSetReaderFactory, settings, targetNumTasks);
  }
}
