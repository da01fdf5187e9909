package com.ixdaro.database.snowflake.internal.config;

import com.ixdaro.database.sql.internal.jdbc.connection.AJdbcConnectionPool;

import javax.sql.DataSource;

import org.jspecify.annotations.Nullable;

/**
 * A pool of connection to a Snowflake database. It is configured with the Snowflake specific
 * DataSource datasource (see {@link SnowflakeDatasourceUtil}).
 *
 */
public class SnowflakeConnectionPool extends AJdbcConnectionPool {

  /**
   * Passed to the base pool to identify this pool as a Snowflake one.
   */
  private static final String DATABASE_QUALIFIER = "Snowflake";

  public SnowflakeConnectionPool(
      final DataSource dataSource,
      final int maximumPoolSize,
      final @Nullable Long connectionTimeout) {
    // A null connection timeout is passed on unchanged to the base pool.
    super(dataSource, maximumPoolSize, connectionTimeout, DATABASE_QUALIFIER);
  }
}
