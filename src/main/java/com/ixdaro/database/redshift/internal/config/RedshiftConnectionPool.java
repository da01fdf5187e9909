/*
 * Hands out Redshift connections from a simple data source through the shared JDBC pool base, and
 * prepares each new connection before returning it. The constructor keeps the URL and the cache
 * choice. openConnection then turns on case-sensitive identifiers for every connection, and
 * switches the session result cache on or off when a cache choice was given.
 */
package com.ixdaro.database.redshift.internal.config;

import com.ixdaro.database.redshift.private_.query.RedshiftSqlDialect;
import com.ixdaro.database.sql.internal.jdbc.connection.AJdbcConnectionPool;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.amazon.redshift.ds.RedshiftSimpleDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/** A pool of {@link Connection}s to a Redshift Database. */
@Getter
public class RedshiftConnectionPool extends AJdbcConnectionPool {

  /** Session property used to enable or disable the caching of queries. */
  public static final String CACHE_ENABLED_FOR_SESSION = "enable_result_cache_for_session";

  /** The name to give to the current database pool. */
  private static final String DATABASE_QUALIFIER = "Redshift";

  /** Use the cache redshift feature. */
  private final Boolean enableCache;

  private final String connectionString;

  /**
   * connectionTimeout may be null; it is passed unchanged to the base pool together with the pool
   * size and the qualifier.
   */
  public RedshiftConnectionPool(
      final RedshiftSimpleDataSource dataSource,
      final int maximumPoolSize,
      @Nullable final Long connectionTimeout,
      final Boolean enableCache) {
    super(dataSource, maximumPoolSize, connectionTimeout, DATABASE_QUALIFIER);
    this.enableCache = enableCache;
    // The URL is read once here, so the getter reports what the data source held when the pool was
    // built.
    this.connectionString = dataSource.getUrl();
  }

  @Override
  public Connection openConnection() {
    try {
      final Connection connection = dataSource.getConnection();

      try {
        try (final PreparedStatement caseSensitiveStatement =
            connection.prepareStatement(RedshiftSqlDialect.INSTANCE.makeIdentifierCaseSensitive())) {
          caseSensitiveStatement.execute();
        }
        // A null choice sends no statement, so the session keeps the cache setting the server
        // gives it; TRUE sends "on" and FALSE sends "off".
        if (enableCache != null) {
          final String cachingString = Boolean.TRUE.equals(enableCache) ? "on" : "off";
          try (final PreparedStatement cacheStatement =
              connection.prepareStatement("set " + CACHE_ENABLED_FOR_SESSION + " to " + cachingString)) {
            cacheStatement.execute();
          }
        }
        return connection;
      } catch (SQLException e) {
        try {
          connection.close();
        } catch (SQLException closeException) {
          e.addSuppressed(closeException);
        }
        throw e;
      }
    } catch (SQLException e) {
      throw new IxdaRoRuntimeException("Error retrieving a Connection from the pool.", e);
    }
  }
}
