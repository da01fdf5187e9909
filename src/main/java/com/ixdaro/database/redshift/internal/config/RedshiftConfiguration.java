package com.ixdaro.database.redshift.internal.config;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.redshift.api.RedshiftProperties;
import com.ixdaro.database.redshift.private_.query.RedshiftSqlDialect;
import com.ixdaro.database.redshift.private_.query.RedshiftSqlFlavor;
import com.ixdaro.database.sql.internal.jdbc.connection.AJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.connection.JdbcConnectionUtils;
import com.ixdaro.database.sql.internal.jdbc.query.IJdbcFlavor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.amazon.redshift.RedshiftProperty;
import com.amazon.redshift.ds.RedshiftSimpleDataSource;
import com.amazon.redshift.jdbc42.Driver;

import java.sql.SQLException;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import lombok.NonNull;

/** Class that holds the Redshift connection information. */
public class RedshiftConfiguration extends AJdbcConfiguration<RedshiftConnectionPool>
    implements AutoCloseable {

  /**
   * List of {@link RedshiftProperty} that cannot be specified in the connection string as they will
   * override IxdaRo's mandatory configuration.
   */
  public static final Set<RedshiftProperty> ILLEGAL_PROPERTIES =
      Set.of(RedshiftProperty.APPLICATION_NAME);

  /** The name to give to the current database. */
  private static final String REDSHIFT_QUALIFIER = "redshift";

  /**
   * Constructor.
   *
   * <p>Builds a new {@link RedshiftConfiguration}.
   *
   * @param properties the {@link RedshiftProperties}
   * @param maxQueryTimeout the max duration a query job is allowed to run before timeout
   * @throws NullPointerException if an argument is {@code null}
   */
  public RedshiftConfiguration(
      @NonNull final RedshiftProperties properties, @NonNull final Duration maxQueryTimeout) {

    // The connection string is checked before the pool is built, so a URL that sets the
    // application name fails with IllegalArgumentException and never competes with the default
    // added in createConnectionPool.
    checkConnectionString(properties.connectionString());
    JdbcConnectionUtils.checkJdbcProperties(
        properties.jdbcProperties(), RedshiftProperty.APPLICATION_NAME.getName());

    // Both checks run before super, so bad input fails before any data source or pool exists.
    super(RedshiftSqlDialect.INSTANCE, maxQueryTimeout, createConnectionPool(properties));
  }

  public static RedshiftConnectionPool createConnectionPool(final RedshiftProperties properties) {
    final RedshiftProperties updatedRedshiftProperties;
    // An application name given in the JDBC properties is kept as is; otherwise "ixdaro" is
    // added, so every connection from this pool carries an application name.
    if (properties.jdbcProperties().containsKey(RedshiftProperty.APPLICATION_NAME.getName())) {
      updatedRedshiftProperties = properties;
    } else {
      updatedRedshiftProperties =
          properties.toBuilder()
              .additionalOption(RedshiftProperty.APPLICATION_NAME, "ixdaro")
              .build();
    }
    final RedshiftSimpleDataSource dataSource = new RedshiftSimpleDataSource();
    try {
      dataSource.setUrl(updatedRedshiftProperties.connectionString());
      for (final var property : updatedRedshiftProperties.jdbcProperties().entrySet()) {
        // Keys and values are passed as strings through toString, so a null key or value throws
        // NullPointerException here.
        dataSource.setProperty(property.getKey().toString(), property.getValue().toString());
      }
    } catch (SQLException e) {
      // A SQLException from setUrl or setProperty is rethrown unchecked, so building the
      // configuration fails.
      throw new IxdaRoRuntimeException("Failed to create a Redshift DataSource", e);
    }
    return new RedshiftConnectionPool(
        dataSource,
        updatedRedshiftProperties.connectionPoolSize(),
        updatedRedshiftProperties.connectionPoolTimeout(),
        updatedRedshiftProperties.enableCache());
  }

  /**
   * Creates the DatabaseId for a RedshiftDatabase. The generated ID does not include the database
   * name.
   *
   * @return the created {@link DatabaseId}
   */
  public static DatabaseId createDatabaseId() {
    return DatabaseId.create(REDSHIFT_QUALIFIER);
  }

  /**
   * Returns the connection string.
   *
   * @return The JDBC URL
   */
  public String getConnectionString() {
    return connectionPool.getConnectionString();
  }

  /**
   * May be null, in which case the pool leaves the session result-cache setting unchanged.
   */
  public Boolean useCache() {
    return connectionPool.getEnableCache();
  }

  public int getMaximumConcurrentConnections() {
    return connectionPool.getMaximumConcurrentConnections();
  }

  public long getConnectionTimeout() {
    return connectionPool.getConnectionTimeout();
  }

  private static void checkConnectionString(String connectionString) {
    checkIllegalProperties(connectionString, ILLEGAL_PROPERTIES);
  }

  public static void checkIllegalProperties(
      String connectionString, Collection<RedshiftProperty> illegalProperties) {
    final Properties properties;
    try {
      // Passing null defaults makes the returned properties hold only what the URL sets; a parse
      // failure is rethrown unchecked.
      properties = Driver.parseURL(connectionString, null);
    } catch (SQLException e) {
      throw new IxdaRoRuntimeException(e);
    }
    // Names are lower-cased on both sides, so a key written in any case in the URL still matches.
    final List<String> illegalPropertyKeys =
        illegalProperties.stream()
            .map(RedshiftProperty::getName)
            .map(String::toLowerCase)
            .toList();
    for (var property : properties.entrySet()) {
      // A key that is present but has no value is accepted.
      if (illegalPropertyKeys.contains(property.getKey().toString().toLowerCase())
          && property.getValue() != null) {
        throw new IllegalArgumentException(
            "Connection string should not contain the property "
                + property.getKey());
      }
    }
  }

  @Override
  public IJdbcFlavor getSqlFlavor() {
    // A new flavor is built on each call; Map.copyOf gives it unmodifiable snapshots, so later
    // changes to the configuration's maps do not reach it.
    return new RedshiftSqlFlavor(
        Map.copyOf(getAggregationFunctionMap()),
        Map.copyOf(getReAggregationFunctionMap()),
        sqlDialect);
  }
}
