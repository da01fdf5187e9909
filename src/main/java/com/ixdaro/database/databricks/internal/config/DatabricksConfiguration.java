/*
 * Builds and holds the JDBC setup for a Databricks database. from() turns connection properties
 * into a driver DataSource and queries the runtime version over a live connection. It validates
 * that version, then wraps the DataSource in a connection pool, and builds an optional feeding
 * pool the same way. The main cluster's version alone decides whether the SQL dialect enables
 * vector functions. Feeding calls use the feeding pool when one exists and otherwise fall back to
 * the main pool.
 */
package com.ixdaro.database.databricks.internal.config;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.databricks.api.DatabricksConnectionProperties;
import com.ixdaro.database.databricks.api.DatabricksDialectSettings;
import com.ixdaro.database.databricks.private_.query.DatabricksSqlDialect;
import com.ixdaro.database.databricks.private_.query.DatabricksSqlFlavor;
import com.ixdaro.database.sql.internal.jdbc.connection.AJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.connection.AJdbcConnectionPool;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.jdbc.connection.JdbcConnectionHolder;
import com.ixdaro.database.sql.internal.jdbc.query.IJdbcFlavor;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.properties.IxdaRoInternalProperty;
import com.databricks.client.jdbc.DataSource;
import com.databricks.jdbc.api.impl.DatabricksConnectionContext;
import com.databricks.jdbc.api.impl.DatabricksConnectionContextFactory;
import com.databricks.jdbc.api.internal.IDatabricksConnectionContext;
import com.databricks.jdbc.common.DatabricksJdbcUrlParams;
import com.databricks.jdbc.exception.DatabricksSQLException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import lombok.Getter;
import lombok.NonNull;

import org.jspecify.annotations.Nullable;

/**
 * Config of a Databricks database. This class extends the generic {@link AJdbcConfiguration} with
 * cluster-specific configurations.
 *
 * @implNote the Databricks JDBC driver is routed through SLF4J in the static block of this class
 */
public class DatabricksConfiguration extends AJdbcConfiguration<DatabricksConnectionPool>
    implements AutoCloseable {
  static {
    // The static initializer runs once, when the class is loaded. That is before from() can create
    // any driver DataSource, so the driver's logging choice is made before the driver is used
    // here.
    DatabricksDriverLogging.routeThroughSlf4j();
  }

  /** The Databricks connection string. */
  @Getter private final String connectionString;

  /** Optional feeding connection string. */
  @Getter private final @Nullable String feedingConnectionString;

  /** Optional feeding connection pool. */
  private final @Nullable DatabricksConnectionPool feedingConnectionPool;

  /**
   * Only from() calls this constructor. There, the feeding string and feeding pool are either both
   * null or both set, because a pool is built exactly when a feeding string exists.
   */
  private DatabricksConfiguration(
      DatabricksSqlDialect sqlDialect,
      Duration maxQueryTimeout,
      String connectionString,
      DatabricksConnectionPool connectionPool,
      @Nullable String feedingConnectionString,
      @Nullable DatabricksConnectionPool feedingConnectionPool) {

    super(sqlDialect, maxQueryTimeout, connectionPool);
    this.connectionString = connectionString;
    this.feedingConnectionString = feedingConnectionString;
    this.feedingConnectionPool = feedingConnectionPool;
  }

  /**
   * Creates a config object from the provided connection properties.
   *
   * @param properties {@link DatabricksConnectionProperties}
   * @param maxQueryTimeout Maximum query time after which it will be stopped
   * @param dialectSettings Defines Databricks dialect settings, can be {@linkplain
   *     DatabricksDialectSettings#defaults() default settings}
   * @return the {@link DatabricksConfiguration}
   */
  public static DatabricksConfiguration from(
      @NonNull final DatabricksConnectionProperties properties,
      @NonNull final Duration maxQueryTimeout,
      @NonNull final DatabricksDialectSettings dialectSettings) {

    // The same JDBC properties are merged into both the main and the feeding DataSource.
    final Properties jdbcProperties = properties.getJdbcProperties();
    final String connectionString = properties.getConnectionString();
    // Create the pool for the main connection
    final DataSource dataSource = createDataSource(connectionString, jdbcProperties);
    // The version query and the check run before any pool exists, so a failed query or a rejected
    // version throws without leaving a pool to close.
    String databricksVersion = getDatabricksVersion(dataSource);
    checkCompatibilityAndSupport(databricksVersion);
    final DatabricksConnectionPool connectionPool =
        new DatabricksConnectionPool(
            dataSource, properties.getConnectionPoolSize(), properties.getConnectionPoolTimeout());

    // A null version counts as supporting vector functions, so an unreadable version enables them
    // in the dialect.
    boolean supportsVectorFunctions = supportsVectorFunctions(databricksVersion);
    // Create the pool for feeding if it is not shared with the main connection
    DatabricksConnectionPool feedingConnectionPool = null;
    // Only the work after the main pool exists sits inside the try, so a RuntimeException from
    // feeding setup or dialect creation can close whatever pools were already built.
    try {
      final String feedingConnectionString = properties.getFeedingConnectionString();
      if (feedingConnectionString != null) {
        // The same properties are supposed to work for the feeding connection
        final DataSource feedingDataSource =
            createDataSource(feedingConnectionString, jdbcProperties);
        String feedingDatabricksVersion = getDatabricksVersion(feedingDataSource);
        checkCompatibilityAndSupport(feedingDatabricksVersion);
        feedingConnectionPool =
            new DatabricksConnectionPool(
                feedingDataSource,
                properties.getConnectionPoolSize(),
                properties.getConnectionPoolTimeout());

        // A mismatch is only logged and does not stop creation, and the dialect keeps the main
        // cluster's flag. A null feeding version skips the comparison.
        if (feedingDatabricksVersion != null
            && supportsVectorFunctions != supportsVectorFunctions(feedingDatabricksVersion)) {
          DatabaseLoggerConstants.DRIVER_MANAGER_LOGGER.warning(
              "Main cluster and feeding cluster have different vector function support. This is not supported and may cause query failures.");
        }
      }

      final DatabricksSqlDialect sqlDialect =
          new DatabricksSqlDialect(dialectSettings, supportsVectorFunctions);
      return new DatabricksConfiguration(
          sqlDialect,
          maxQueryTimeout,
          connectionString,
          connectionPool,
          feedingConnectionString,
          feedingConnectionPool);
    } catch (RuntimeException e) {
      // Closes the main pool and the feeding pool (null if it was never built) before rethrowing
      // the original exception.
      closePoolsSuppressing(e, connectionPool, feedingConnectionPool);
      throw e;
    }
  }

  @Override
  public ISqlDialect getDialect() {
    // sqlDialect is the inherited field that the superclass constructor received.
    return sqlDialect;
  }

  /**
   * Updates the connection string and password of the configuration.
   *
   * @param newConnectionString the new connection string
   * @param newPassword the new password
   * @apiNote The received connection string is only used as a tool to reuse the properties of the
   *     {@link DatabricksConfiguration}, and is not persisted.
   * @apiNote This method is not expected to modify the {@linkplain #getFeedingConnectionString()
   *     feeding connection string}. It may only update the underlying pool.
   */
  public synchronized void updateConnectionStringAndPassword(
      final String newConnectionString, final String newPassword) {
    // Only the main pool's DataSource changes. The new string is merged with an empty set of
    // explicit properties, and setProperty only adds or overwrites keys, so keys taken from
    // earlier calls stay in place. The password is set after the string's parameters have been
    // applied.
    updateDataSourceWithBasicProperties(
        connectionPool.getDatabricksDataSource(), newConnectionString);
    connectionPool.getDatabricksDataSource().setPassword(newPassword);
  }

  static DataSource createDataSource(
      final String connectionString, final Properties jdbcProperties) {
    // Returns a new driver DataSource with host, HTTP path and merged properties already applied.
    final DataSource dataSource = new DataSource();
    return updateDataSourceWithCustomProperties(dataSource, connectionString, jdbcProperties);
  }

  private static void updateDataSourceWithBasicProperties(
      final DataSource dataSource, final String connectionString) {
    updateDataSourceWithCustomProperties(dataSource, connectionString, new Properties());
  }

  private static DataSource updateDataSourceWithCustomProperties(
      final DataSource dataSource, final String connectionString, final Properties properties) {
    IDatabricksConnectionContext connectionContext;
    try {
      // The context is parsed from the connection string alone, with empty properties, so catalog,
      // schema and token come only from the string. A parse failure becomes an
      // IxdaRoRuntimeException.
      connectionContext =
          DatabricksConnectionContextFactory.create(connectionString, new Properties());
    } catch (DatabricksSQLException e) {
      throw new IxdaRoRuntimeException(
          "Unable to extract a Databricks connection context from the given connection string",
          e);
    }

    dataSource.setHost(connectionContext.getHost());
    dataSource.setHttpPath(connectionContext.getHttpPath());
    // The merge order sets precedence. Parameters written in the string come first. Catalog,
    // schema and token from the context only fill gaps. Explicit properties then overwrite under
    // lowercased keys. For example, an explicit ConnCatalog=dev is stored as conncatalog=dev and
    // replaces any value already held under that exact key, with an INFO log.
    Map<String, String> mergedProperties = extractParameters(connectionString);
    putIfAbsentAndNotEmpty(
        mergedProperties,
        DatabricksJdbcUrlParams.CONN_CATALOG.getParamName(),
        connectionContext.getCatalog());
    putIfAbsentAndNotEmpty(
        mergedProperties,
        DatabricksJdbcUrlParams.CONN_SCHEMA.getParamName(),
        connectionContext.getSchema());
    putIfAbsentAndNotEmpty(
        mergedProperties, DatabricksJdbcUrlParams.PWD.getParamName(), connectionContext.getToken());
    properties.forEach(
        (property, value) -> {
          String old = mergedProperties.put(normalizeKey(property.toString()), value.toString());
          if (old != null) {
            DatabaseLoggerConstants.DRIVER_MANAGER_LOGGER.log(java.util.logging.Level.INFO,
                "The JDBC property {0} is defined as a connection string parameter and as explicit property. The explicit property value takes precedence",
                property);
          }
        });
    // The HTTP path has already been applied through setHttpPath, so it is not also copied into
    // the generic property set.
    mergedProperties.remove(DatabricksJdbcUrlParams.HTTP_PATH.getParamName());

    // Values are written into the DataSource's existing properties and nothing is cleared, which
    // is what keeps earlier keys during updateConnectionStringAndPassword.
    mergedProperties.forEach((key, value) -> dataSource.getProperties().setProperty(key, value));
    // These run after the merge so they can see any values the caller supplied: the defaults use
    // putIfAbsent and never replace them.
    addPartnerIdentifier(dataSource);
    addDefaultProperties(dataSource);
    return dataSource;
  }

  private static void addPartnerIdentifier(DataSource dataSource) {
    String key = normalizeKey("UserAgentEntry");
    // Boolean.getBoolean is true only when the system property equals "true", ignoring case. In
    // that case a user-agent entry the caller already set is kept. Otherwise the fixed identifier
    // always overwrites it.
    if (Boolean.getBoolean(
        IxdaRoInternalProperty.OVERRIDE_DATABRICKS_PARTNER_IDENTIFIERS.getKey())) {
      dataSource.getProperties().putIfAbsent(key, "IxdaRo_Vallarel/6.2.2");
    } else {
      dataSource.getProperties().setProperty(key, "IxdaRo_Vallarel/6.2.2");
    }
  }

  private static void addDefaultProperties(DataSource dataSource) {
    // putIfAbsent keeps any caller value already stored under the same lowercase key.
    dataSource.getProperties().putIfAbsent(normalizeKey("PreparedMetaLimitZero"), "1");
    // Enable the driver support of complex data types (ARRAY, MAP, STRUCT)
    dataSource
        .getProperties()
        .putIfAbsent(
            normalizeKey(DatabricksJdbcUrlParams.ENABLE_COMPLEX_DATATYPE_SUPPORT.getParamName()),
            "1");
  }

  // Parses the parameters following the first ';' of the connection string
  private static Map<String, String> extractParameters(final String connectionString) {
    int firstParameter = connectionString.indexOf(';');
    return firstParameter < 0
        ? new LinkedHashMap<>()
        : new LinkedHashMap<>(
            DatabricksConnectionContext.buildPropertiesMap(
                connectionString.substring(firstParameter + 1), new Properties()));
  }

  private static String normalizeKey(String key) {
    return key.toLowerCase(Locale.ROOT);
  }

  private static void putIfAbsentAndNotEmpty(
      Map<String, String> parameters, String key, @Nullable String value) {
    // Null or empty context values are skipped, and putIfAbsent lets a parameter written in the
    // string win.
    if (value != null && !value.isEmpty()) {
      parameters.putIfAbsent(key, value);
    }
  }

  private static void checkCompatibilityAndSupport(@Nullable String version) {
    // With a null version nothing is validated, so creation goes on.
    if (version != null) {
      DatabricksRuntimeVersionValidator.fromVersionString(version).checkCompatibilityAndSupport();
    }
  }

  // If no version can be determined, vector functions are considered available
  private static boolean supportsVectorFunctions(@Nullable String version) {
    return version == null
        || DatabricksRuntimeVersionValidator.fromVersionString(version).supportsVectorFunctions();
  }

  /**
   * Opens a connection straight from the DataSource, not from a pool, and reads the "ver" column
   * of the first result row. Try-with-resources closes the statement and connection. An
   * SQLException becomes an IxdaRoRuntimeException.
   */
  private static @Nullable String getDatabricksVersion(DataSource dataSource) {
    try (final Connection connection = dataSource.getConnection();
        final Statement statement = connection.createStatement()) {
      statement.execute("SELECT current_version().dbr_version as ver;");
      statement.getResultSet().next();
      return statement.getResultSet().getString("ver");
    } catch (SQLException e) {
      throw new IxdaRoRuntimeException(
          "Failed to identify Databricks Runtime version at application startup", e);
    }
  }

  @Override
  public Connection openFeedingConnection() {
    return getFeedingPool().openConnection();
  }

  @Override
  public IJdbcConnectionHolder getFeedingConnectionHolder() {
    // Opening and evicting connections both go to the same pool, whether that is the feeding pool
    // or the main pool it falls back to.
    final DatabricksConnectionPool feedingPool = getFeedingPool();
    return new JdbcConnectionHolder(feedingPool::openConnection, feedingPool::evictConnection);
  }

  private DatabricksConnectionPool getFeedingPool() {
    // Without a separate feeding cluster, feeding shares the main pool.
    return feedingConnectionPool == null ? connectionPool : feedingConnectionPool;
  }

  @Override
  protected List<AJdbcConnectionPool> extraPools() {
    // Gives the superclass any pools beyond the main one: the feeding pool when present, else an
    // empty list.
    return feedingConnectionPool != null ? List.of(feedingConnectionPool) : List.of();
  }

  @Override
  public IJdbcFlavor getSqlFlavor() {
    // Map.copyOf takes immutable copies, so each flavor keeps the aggregation maps as they were
    // when it was created. It throws on null keys or values.
    return new DatabricksSqlFlavor(
        Map.copyOf(getAggregationFunctionMap()),
        Map.copyOf(getReAggregationFunctionMap()),
        this.sqlDialect);
  }

  /**
   * Package-private access to the main pool's driver DataSource.
   */
  DataSource getDataSource() {
    return connectionPool.getDatabricksDataSource();
  }

  /**
   * Null when no feeding pool was built.
   */
  @Nullable
  DataSource getFeedingDataSource() {
    return feedingConnectionPool == null ? null : feedingConnectionPool.getDatabricksDataSource();
  }
}
