package com.ixdaro.vallarel.directquery.snowflake.private_;

import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.private_.directquery.ASqlCompositeDatabaseHolder;
import com.ixdaro.vallarel.application.private_.directquery.sql.ASqlDatabaseManager;
import com.ixdaro.vallarel.application.private_.directquery.sql.agg.SingleValueSqlAggregationFunction;
import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.snowflake.api.SnowflakeDatabaseSettings;
import com.ixdaro.database.snowflake.api.SnowflakeDialectSettings;
import com.ixdaro.database.snowflake.api.SnowflakeProperties;
import com.ixdaro.database.snowflake.internal.config.SnowflakeConfiguration;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.JdbcDiscoverer;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalTableDescription;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Manages the connection to the Snowflake Database.
 */
public class SnowflakeManager
    extends ASqlDatabaseManager<SnowflakeConfiguration, SnowflakeDatabaseSettings> {

  /**
   * Creates a new SnowFlake database manager.
   *
   * @param dataManager The central {@link DataManager}.
   */
  public SnowflakeManager(DataManager dataManager) {
    super(dataManager);
  }

  @Override
  protected ASqlCompositeDatabaseHolder createDatabaseHolder(SnowflakeConfiguration configuration,
                                                             SnowflakeDatabaseSettings settings) {
    // Each call builds a new Snowflake holder from the configuration and settings it is given.
    return new SnowflakeDatabaseHolder(configuration, settings);
  }

  @Override
  protected InternalTableDescription rawDiscover(SqlTableId tableId) {
    // Relies on the Snowflake configuration also being an IJdbcConfiguration, since the cast fails
    // otherwise. A new discoverer is built on every call.
    return new JdbcDiscoverer((IJdbcConfiguration) config(), getDiscovererSettings())
        .fromTableId(tableId);
  }

  /**
   * Creates a connection to Snowflake database and initializes the database holder.
   *
   * @param url                Snowflake formatted URL
   * @param redactedProperties Snowflake additional options
   * @param mainWarehouse      Main warehouse
   * @param feedingWarehouse   Feeding warehouse
   * @param useCache           Should the Snowflake query results be cached
   * @param maxQueryTimeout    Max time waited for the result of a query to be fetched
   * @param maxResultSetSize   The max number of returned rows in ResultSets
   * @param settings           The settings used to create the {@link SnowflakeDatabaseHolder}
   * @param discovererSettings settings used to create the {@link JdbcDiscoverer}
   * @param dialectSettings    settings used to create the {@link com.ixdaro.database.sql.internal.SqlDialect}
   */
  public void connectToSnowflake(
      String url,
      Map<String, String> redactedProperties,
      String mainWarehouse,
      String feedingWarehouse,
      Boolean useCache,
      Duration maxQueryTimeout,
      int maxResultSetSize,
      SnowflakeDatabaseSettings settings,
      DiscovererSettings discovererSettings,
      SnowflakeDialectSettings dialectSettings) {
    // The configuration must exist before the holder is created from it. This method adds the
    // holder step on top of setConfigAndSettingsConnectionToSnowflake.
    final SnowflakeConfiguration config =
        setConfigAndSettingsConnectionToSnowflake(url, redactedProperties,
            mainWarehouse, feedingWarehouse, useCache, maxQueryTimeout, maxResultSetSize, discovererSettings,
            dialectSettings);
    setConnectionUsingDatabaseHolder(config, settings);
  }

  /**
   * Builds the specific {@link SnowflakeProperties} from the connection URL, the warehouses, the
   * cache flag and the additional options.
   */
  static SnowflakeProperties buildProperties(String url, Map<String, String> redactedProperties,
      String mainWarehouse, String feedingWarehouse, Boolean useCache) {
    // The warehouse names and the cache flag are set as given, so absent options arrive here as
    // null.
    SnowflakeProperties.SnowflakePropertiesBuilder propertyBuilder = SnowflakeProperties.builder()
        .connectionString(url)
        .warehouse(mainWarehouse)
        .feedingWarehouse(feedingWarehouse)
        .useCache(useCache);

    // Each additional property becomes an additional option, added after the fixed fields. An
    // empty map adds nothing.
    for (Map.Entry<String, String> redactedProperty : redactedProperties.entrySet()) {
      propertyBuilder = propertyBuilder.additionalOption(redactedProperty.getKey(),
          redactedProperty.getValue());
    }

    return propertyBuilder.build();
  }

  /**
   * Fills Configuration and Settings with specific Snowflake Properties.
   *
   * @param url                Snowflake formatted URL
   * @param redactedProperties Snowflake additional options
   * @param mainWarehouse      Main warehouse
   * @param feedingWarehouse   Feeding warehouse
   * @param useCache           Should the Snowflake query results be cached
   * @param maxQueryTimeout    Max time waited for the result of a query to be fetched
   * @param maxResultSetSize   The max number of returned rows in ResultSets
   * @param discovererSettings settings used to create the {@link JdbcDiscoverer}
   * @param dialectSettings    settings used to create the {@link com.ixdaro.database.sql.internal.SqlDialect}
   */
  public SnowflakeConfiguration setConfigAndSettingsConnectionToSnowflake(String url,
      Map<String, String> redactedProperties,
      String mainWarehouse,
      String feedingWarehouse,
      Boolean useCache,
      Duration maxQueryTimeout,
      int maxResultSetSize,
      DiscovererSettings discovererSettings,
      SnowflakeDialectSettings dialectSettings) {
    final SnowflakeProperties properties = buildProperties(url, redactedProperties,
        mainWarehouse, feedingWarehouse, useCache);
    // The timeout and result size limit go into the configuration itself, not into the properties.
    final SnowflakeConfiguration config =
        SnowflakeConfiguration.from(properties, maxQueryTimeout, maxResultSetSize, dialectSettings);

    // Register the single value aggregation function
    config.addAggregationFunction(new SingleValueSqlAggregationFunction());
    // The single value aggregation function is registered before the configuration is handed to
    // the base class, so it is present from the start.
    setConfigAndSettingsConnection(config, discovererSettings);
    return config;
  }

  /**
   * @return the names of the Snowflake tables
   */
  public Map<String, Map<String, List<String>>> listTables() {
    // Table discovery runs against the live configuration each time this is called, and nothing is
    // cached here.
    return toTableNames(JdbcDiscoverer.listTables((IJdbcConfiguration) config()));
  }
}
