/*
 * Holds a Snowflake connection setup and opens JDBC connections through DriverManager. The
 * constructor rejects an application property in the URL or JDBC properties and merges the
 * array-agg wrapper name, with settings winning over the legacy property. Every connection or
 * holder rebuilds its JDBC Properties from the stored properties, adding JSON_INDENT, an optional
 * USE_CACHED_RESULT and the application key. Heavy-load variants also set the feeding warehouse.
 * The caching flag is read only when those Properties are built, so setCaching affects later
 * builds only.
 */
package com.ixdaro.database.snowflake.internal.config;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.snowflake.api.SnowflakeDirectQuerySettings;
import com.ixdaro.database.snowflake.api.SnowflakeProperties;
import com.ixdaro.database.snowflake.private_.query.SnowflakeSqlDialect;
import com.ixdaro.database.snowflake.private_.query.SnowflakeSqlFlavor;
import com.ixdaro.database.sql.internal.ASqlConfiguration;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.jdbc.connection.JdbcConnectionHolder;
import com.ixdaro.database.sql.internal.jdbc.connection.JdbcConnectionUtils;
import com.ixdaro.database.sql.internal.jdbc.query.IJdbcFlavor;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.util.impl.QfsProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;
import lombok.NonNull;

import net.snowflake.client.core.SFSessionProperty;
import net.snowflake.client.jdbc.SnowflakeConnectString;

public class SnowflakeConfiguration extends ASqlConfiguration
    implements IJdbcConfiguration, AutoCloseable {

  public static final String JSON_INDENT_PROPERTY = "JSON_INDENT";
  /**
   * Property to enable or disable the use of cached results.
   */
  public static final String USE_CACHED_RESULT_PROPERTY = "USE_CACHED_RESULT";

  private static final String JSON_INDENT_VALUE = "0";
  private static final String SNOWFLAKE_QUALIFIER = "snowflake";

  /**
   * Static list shared by every instance. Each constructor copies in the functions present at that
   * moment, so additions made later do not reach configurations that already exist.
   */
  private static final List<ISqlAggregationFunction> ADDITIONAL_FUNCTIONS = new ArrayList<>();

  private final SnowflakeProperties properties;
  @Getter private final SnowflakeDirectQuerySettings settings;
  /**
   * Starts empty; null means USE_CACHED_RESULT is not sent and the warehouse default applies.
   */
  private final AtomicReference<Boolean> useCache;

  public SnowflakeConfiguration(
      @NonNull final SnowflakeProperties properties,
      @NonNull final SnowflakeDirectQuerySettings settings) {
    // The dialect is built from the settings argument as passed in, before the wrapper-name merge
    // below.
    super(new SnowflakeSqlDialect(settings));
    // Runs before any field is assigned. A URL carrying the application parameter aborts
    // construction with IllegalStateException.
    checkConnectionString(properties.getConnectionString());
    JdbcConnectionUtils.checkJdbcProperties(
        properties.getJdbcProperties(), SFSessionProperty.APPLICATION.getPropertyKey());

    this.properties = properties;
    useCache = new AtomicReference<>();

    String arrayAggWrapperFunctionNameFromLegacy = properties.getArrayAggWrapperFunctionName();
    String arrayAggWrapperFunctionNameFromSettings = settings.arrayAggWrapperFunctionName();
    // For example, settings null and legacy "WRAP" gives "WRAP"; settings "A" and legacy "WRAP"
    // gives "A"; both null gives null.
    String arrayAggWrapperFunctionNameToUse =
        arrayAggWrapperFunctionNameFromSettings != null
            ? arrayAggWrapperFunctionNameFromSettings
            : arrayAggWrapperFunctionNameFromLegacy;

    // The stored settings are a rebuilt copy carrying the merged name, and getSettings() returns
    // this copy rather than the argument.
    this.settings =
        settings.toBuilder().arrayAggWrapperFunctionName(arrayAggWrapperFunctionNameToUse).build();

    ADDITIONAL_FUNCTIONS.forEach(this::addAggregationFunction);
  }

  public static DatabaseId createDatabaseId() {
    return DatabaseId.create(SNOWFLAKE_QUALIFIER);
  }

  @Override
  public void close() {
    // Nothing to do
  }

  @Override
  public Connection openConnection() {
    // Properties are rebuilt on each call, so the current caching flag applies to this connection.
    final Properties jdbcProperties = toJdbcProperties(properties);
    return openConnection(properties.getConnectionString(), jdbcProperties);
  }

  private static Connection openConnection(
      final String connectionString, final Properties jdbcProperties) {
    try {
      return DriverManager.getConnection(connectionString, jdbcProperties);
    } catch (final SQLException e) {
      throw new IxdaRoRuntimeException("Error opening a new connection to Snowflake", e);
    }
  }

  @Override
  public Connection openHeavyLoadConnection() {
    final Properties jdbcProperties = toJdbcProperties(properties);
    addFeedingWarehouseIfPossible(jdbcProperties, properties);

    return openConnection(properties.getConnectionString(), jdbcProperties);
  }

  @Override
  public IJdbcConnectionHolder getConnectionHolder() {
    final Properties jdbcProperties = toJdbcProperties(properties);

    // Properties are computed once here and captured by the lambda. Every connection this holder
    // opens reuses that snapshot, even if setCaching is called afterwards.
    return new JdbcConnectionHolder(
        () -> openConnection(properties.getConnectionString(), jdbcProperties));
  }

  @Override
  public IJdbcConnectionHolder getHeavyLoadConnectionHolder() {
    final Properties jdbcProperties = toJdbcProperties(properties);
    // setProperty replaces any WAREHOUSE key already present, so the feeding warehouse overrides
    // the default one for heavy-load connections.
    addFeedingWarehouseIfPossible(jdbcProperties, properties);

    return new JdbcConnectionHolder(
        () -> openConnection(properties.getConnectionString(), jdbcProperties));
  }

  /**
   * @return The URL of a newly opened connection.
   */
  public String getConnectionString() {
    // A real connection is opened only to read its URL and is closed by try-with-resources. A
    // failure while opening already surfaces as IxdaRoRuntimeException from openConnection.
    try (final Connection conn = openConnection()) {
      return conn.getMetaData().getURL();
    } catch (final SQLException e) {
      throw new IxdaRoRuntimeException("Could not retrieve connection strings", e);
    }
  }

  /**
   * @return The URL of a newly opened heavy load connection, or null if no feeding warehouse is
   *     defined.
   */
  public String getFeedingConnectionString() {
    // With no feeding warehouse, the method returns null without connecting.
    if (properties.getFeedingWarehouse() == null) {
      return null;
    }
    try (final Connection conn = openHeavyLoadConnection()) {
      return conn.getMetaData().getURL();
    } catch (final SQLException e) {
      throw new IxdaRoRuntimeException("Could not retrieve feeding connection string", e);
    }
  }

  public void setCaching(boolean caching) {
    // The parameter is a primitive, so once set, the flag cannot go back to null through this
    // method.
    this.useCache.set(caching);
  }

  /**
   * @return The caching option of the queries or null if it uses the warehouse default option.
   */
  public Boolean getCaching() {
    return this.useCache.get();
  }

  /** @return The JSON indentation set on the connections. */
  @SuppressWarnings("unused")
  public String getJsonIndentation() {
    return JSON_INDENT_VALUE;
  }

  @Override
  public IJdbcFlavor getSqlFlavor() {
    // A new flavor is built on each call from an immutable snapshot of the current aggregation
    // functions. Map.copyOf throws on null keys or values.
    return new SnowflakeSqlFlavor(Map.copyOf(getAggregationFunctionMap()), sqlDialect, getSettings());
  }

  private Properties toJdbcProperties(SnowflakeProperties properties) {
    final Properties jdbcProperties = QfsProperties.clone(properties.getJdbcProperties());
    // Always forces "0", replacing any JSON_INDENT value that came from the user's JDBC
    // properties.
    jdbcProperties.setProperty(JSON_INDENT_PROPERTY, JSON_INDENT_VALUE);
    addDisableCacheIfNecessary(jdbcProperties);
    JdbcConnectionUtils.addIxdaroApplicationIfNecessary(
        jdbcProperties, SFSessionProperty.APPLICATION.getPropertyKey());

    return jdbcProperties;
  }

  private void addDisableCacheIfNecessary(final Properties jdbcProperties) {
    final Boolean useCacheValue = this.useCache.get();
    // Sent only once setCaching has been called; for example, setCaching(false) adds
    // USE_CACHED_RESULT=false.
    if (null != useCacheValue) {
      jdbcProperties.setProperty(USE_CACHED_RESULT_PROPERTY, useCacheValue.toString());
    }
  }

  private static void addFeedingWarehouseIfPossible(
      Properties jdbcProperties, SnowflakeProperties snowflakeProperties) {
    final String feedingWarehouse = snowflakeProperties.getFeedingWarehouse();
    if (feedingWarehouse != null) {
      jdbcProperties.setProperty(
          SFSessionProperty.WAREHOUSE.getPropertyKey(), feedingWarehouse);
    }
  }

  private static void checkConnectionString(String connectionString) {
    final SnowflakeConnectString parsed =
        SnowflakeConnectString.parse(connectionString, new Properties());
    // Both the enum constant name and the property key spelling are checked, and keys are compared
    // case-sensitively.
    if (parsed.getParameters().containsKey(SFSessionProperty.APPLICATION.name())
        || parsed
            .getParameters()
            .containsKey(SFSessionProperty.APPLICATION.getPropertyKey())) {
      throw new IllegalStateException(
          "Snowflake Application cannot be defined in the URL");
    }
  }

  /**
   * @deprecated Use the non-static {@link #addAggregationFunction(ISqlAggregationFunction)} method
   */
  @DeprecatedApi(
      forRemoval = "true",
      rationale = "Use the non-static #addAggregationFunction() method")
  @Deprecated(since = "6.1", forRemoval = true)
  public static void addGlobalAggregationFunction(
      ISqlAggregationFunction aggregationFunction) {
    // Only configurations constructed after this call pick up the function, because the list is
    // read in the constructor.
    ADDITIONAL_FUNCTIONS.add(aggregationFunction);
  }
}
