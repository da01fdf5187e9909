/*
 * Holds the connection setup for a Snowflake database: from validates the connection string and
 * JDBC properties, derives the JDBC properties, and builds a main connection pool. When a feeding
 * warehouse is configured, it also builds a second pool that differs only in its warehouse, and
 * feeding connections come from that pool, or from the main pool when it is absent. The derived
 * properties always fix JSON_INDENT to the value returned by getJsonIndentation, and set
 * USE_CACHED_RESULT only when caching is explicitly configured. If building fails after a pool
 * exists, the pools are closed and the failure rethrown.
 */
package com.ixdaro.database.snowflake.internal.config;

import com.ixdaro.database.snowflake.api.SnowflakeDialectSettings;
import com.ixdaro.database.snowflake.api.SnowflakeProperties;
import com.ixdaro.database.snowflake.private_.query.SnowflakeSqlDialect;
import com.ixdaro.database.snowflake.private_.query.SnowflakeSqlFlavor;
import com.ixdaro.database.sql.internal.jdbc.connection.AJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.connection.AJdbcConnectionPool;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.jdbc.connection.JdbcConnectionHolder;
import com.ixdaro.database.sql.internal.jdbc.connection.JdbcConnectionUtils;
import com.ixdaro.database.sql.internal.jdbc.query.IJdbcFlavor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import lombok.NonNull;

import net.snowflake.client.internal.core.SFSessionProperty;
import net.snowflake.client.internal.jdbc.SnowflakeConnectString;

import org.jspecify.annotations.Nullable;

/**
 * Configuration of a Snowflake database.
 *
 */
public class SnowflakeConfiguration extends AJdbcConfiguration<SnowflakeConnectionPool>
    implements AutoCloseable {
  /** JSON_INDENT setting property (see <a href="https://docs.snowflake.com/en/sql-reference/parameters">...</a>). */
  public static final String JSON_INDENT_PROPERTY = "JSON_INDENT";

  /** USE_CACHED_RESULT setting property (see <a href="https://docs.snowflake.com/en/sql-reference/parameters">...</a>). */
  public static final String USE_CACHED_RESULT_PROPERTY = "USE_CACHED_RESULT";

  private static final String JSON_INDENT_VALUE = "0";

  private final SnowflakeProperties properties;
  private final int maxResultSetSize;
  private final @Nullable SnowflakeConnectionPool feedingConnectionPool;
  /**
   * Nullable Boolean copied from the properties; null means caching was not configured, in which
   * case no USE_CACHED_RESULT property is added.
   */
  private final Boolean useCache;

  private SnowflakeConfiguration(
      SnowflakeSqlDialect sqlDialect,
      Duration maxQueryTimeout,
      SnowflakeProperties properties,
      int maxResultSetSize,
      SnowflakeConnectionPool connectionPool,
      @Nullable SnowflakeConnectionPool feedingConnectionPool) {
    super(sqlDialect, maxQueryTimeout, connectionPool);
    this.properties = properties;
    this.useCache = properties.getUseCache();
    this.maxResultSetSize = maxResultSetSize;
    this.feedingConnectionPool = feedingConnectionPool;
  }

  /**
   * Creates a configuration for a Snowflake database.
   *
   * @param properties Configuration properties
   * @param maxQueryTimeout Maximum duration for a query
   * @param maxResultSetSize Maximum number of rows to include in a Snowflake query result
   * @param dialectSettings Settings for the SQL dialect
   */
  public static SnowflakeConfiguration from(
      final @NonNull SnowflakeProperties properties,
      final @NonNull Duration maxQueryTimeout,
      final int maxResultSetSize,
      final @NonNull SnowflakeDialectSettings dialectSettings) {

    // Init checks
    checkConnectionString(properties.getConnectionString());
    // The application key is checked in the JDBC properties here, while checkConnectionString
    // covers it in the URL, before toJdbcProperties passes that key to
    // addIxdaroApplicationIfNecessary.
    JdbcConnectionUtils.checkJdbcProperties(
        properties.getJdbcProperties(), SFSessionProperty.APPLICATION.getPropertyKey());

    final var jdbcProperties = toJdbcProperties(properties);
    // The main pool is built outside the try block, so if its creation throws there is no pool to
    // close yet.
    final var mainPool =
        new SnowflakeConnectionPool(
            SnowflakeDatasourceUtil.createDataSource(
                properties.getConnectionString(), jdbcProperties, null),
            properties.getConnectionPoolSize(),
            properties.getConnectionPoolTimeout());

    SnowflakeConnectionPool feedingConnectionPool = null;
    try {
      // Same connection string and properties as the main pool; only the warehouse is overridden
      // with the feeding warehouse.
      feedingConnectionPool =
          properties.getFeedingWarehouse() != null
              ? new SnowflakeConnectionPool(
                  SnowflakeDatasourceUtil.createDataSource(
                      properties.getConnectionString(),
                      jdbcProperties,
                      properties.getFeedingWarehouse()),
                  properties.getConnectionPoolSize(),
                  properties.getConnectionPoolTimeout())
              : null;
      return new SnowflakeConfiguration(
          new SnowflakeSqlDialect(dialectSettings),
          maxQueryTimeout,
          properties,
          maxResultSetSize,
          mainPool,
          feedingConnectionPool);
    } catch (RuntimeException e) {
      // Closes the pools built so far before rethrowing e; feedingConnectionPool may still be null
      // if its own creation failed.
      closePoolsSuppressing(e, mainPool, feedingConnectionPool);
      throw e;
    }
  }

  /**
   * Exposes the feeding pool, when present, as an extra pool alongside the main one.
   */
  @Override
  protected List<AJdbcConnectionPool> extraPools() {
    return feedingConnectionPool != null ? List.of(feedingConnectionPool) : List.of();
  }

  public Connection openFeedingConnection() {
    // Without a feeding warehouse, feeding connections fall back to the main pool.
    return Objects.requireNonNullElse(feedingConnectionPool, connectionPool).openConnection();
  }

  public IJdbcConnectionHolder getFeedingConnectionHolder() {
    // Keep a reference to the pool to ensure the same pool
    // is used for opening and closing the connection.
    final AJdbcConnectionPool feedingPool =
        Objects.requireNonNullElse(feedingConnectionPool, connectionPool);
    return new JdbcConnectionHolder(feedingPool::openConnection, feedingPool::evictConnection);
  }

  /**
   * Opens and closes a pooled connection just to read its URL from the driver metadata, so each
   * call costs a connection checkout; SQLException becomes an IxdaRoRuntimeException.
   */
  public String getConnectionString() {
    try (Connection conn = openConnection()) {
      return conn.getMetaData().getURL();
    } catch (SQLException e) {
      throw new IxdaRoRuntimeException("Could not retrieve connection strings", e);
    }
  }

  public String getFeedingConnectionString() {
    // Returns null when no feeding warehouse is set, even though openFeedingConnection would then
    // use the main pool.
    if (properties.getFeedingWarehouse() == null) {
      return null;
    }

    try (Connection conn = openFeedingConnection()) {
      return conn.getMetaData().getURL();
    } catch (SQLException e) {
      throw new IxdaRoRuntimeException("Could not retrieve feeding connection string", e);
    }
  }

  public Boolean getCaching() {
    return this.useCache;
  }

  public String getJsonIndentation() {
    return JSON_INDENT_VALUE;
  }

  @Override
  public IJdbcFlavor getSqlFlavor() {
    // Map.copyOf takes immutable snapshots of the aggregation maps, so later changes to them do
    // not reach this flavor; a new flavor is built on each call.
    return new SnowflakeSqlFlavor(
        Map.copyOf(getAggregationFunctionMap()),
        Map.copyOf(getReAggregationFunctionMap()),
        sqlDialect,
        maxResultSetSize);
  }

  private static Properties toJdbcProperties(final SnowflakeProperties properties) {
    // Keys are added to the result of PropertiesUtil.clone rather than to the properties object
    // held by SnowflakeProperties.
    final var jdbcProperties = PropertiesUtil.clone(properties.getJdbcProperties());
    jdbcProperties.setProperty(JSON_INDENT_PROPERTY, JSON_INDENT_VALUE);

    addDisableCacheIfNecessary(jdbcProperties, properties.getUseCache());
    JdbcConnectionUtils.addIxdaroApplicationIfNecessary(
        jdbcProperties, SFSessionProperty.APPLICATION.getPropertyKey());

    return jdbcProperties;
  }

  private static void addDisableCacheIfNecessary(
      final Properties jdbcProperties, final Boolean useCache) {
    if (useCache != null) {
      // For example, useCache false sets USE_CACHED_RESULT to "false" and true sets "true"; null
      // adds nothing.
      jdbcProperties.setProperty(USE_CACHED_RESULT_PROPERTY, useCache.toString());
    }
  }

  private static void checkConnectionString(String connectionString) {
    // Parsed with empty Properties so only parameters written in the URL are inspected.
    final var connectionStringDecoded =
        SnowflakeConnectString.parse(connectionString, new Properties());
    // The application is rejected whether the URL names it by the enum constant name or by its
    // property key.
    if (connectionStringDecoded.getParameters().containsKey(SFSessionProperty.APPLICATION.name())
        || connectionStringDecoded
            .getParameters()
            .containsKey(SFSessionProperty.APPLICATION.getPropertyKey())) {
      throw new IllegalStateException("Snowflake Application cannot be defined in the URL");
    }
  }
}
