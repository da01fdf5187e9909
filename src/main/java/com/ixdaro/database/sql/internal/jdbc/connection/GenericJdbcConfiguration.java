package com.ixdaro.database.sql.internal.jdbc.connection;

import com.ixdaro.database.sql.api.ICustomJdbcTypeMatcher;
import com.ixdaro.database.sql.internal.jdbc.query.GenericJdbcFlavor;
import com.ixdaro.database.sql.internal.jdbc.query.IJdbcFlavor;
import com.ixdaro.database.sql.internal.query.ISqlDialect;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Map;
import java.util.Properties;

/**
 * Configuration of a database reached through a standard JDBC driver, given its URL and its
 * dialect.
 */
public class GenericJdbcConfiguration extends AJdbcConfiguration<AJdbcConnectionPool> {

  /** Name of the generic JDBC databases, for the messages. */
  public static final String QUALIFIER = "JDBC";

  public GenericJdbcConfiguration(
      final ISqlDialect sqlDialect,
      final Duration maxQueryTimeout,
      final AJdbcConnectionPool connectionPool) {
    super(sqlDialect, maxQueryTimeout, connectionPool);
  }

  /**
   * @param connectionString the JDBC URL
   * @param properties the JDBC properties (user, password...)
   * @param sqlDialect the dialect of the database
   * @param connectionPoolSize the largest number of connections
   * @param connectionTimeout the longest wait for a connection, in ms, or {@code null} for the
   *     pool's default
   * @param maxQueryTimeout the longest time a query may run
   */
  public static GenericJdbcConfiguration from(
      final String connectionString,
      final Properties properties,
      final ISqlDialect sqlDialect,
      final int connectionPoolSize,
      @Nullable final Long connectionTimeout,
      final Duration maxQueryTimeout) {
    return new GenericJdbcConfiguration(
        sqlDialect,
        maxQueryTimeout,
        new AJdbcConnectionPool(
            connectionString, properties, connectionPoolSize, connectionTimeout, QUALIFIER));
  }

  @Override
  public IJdbcFlavor getSqlFlavor() {
    return new GenericJdbcFlavor(
        Map.copyOf(getAggregationFunctionMap()),
        Map.copyOf(getReAggregationFunctionMap()),
        sqlDialect,
        ICustomJdbcTypeMatcher.DEFAULT);
  }
}
