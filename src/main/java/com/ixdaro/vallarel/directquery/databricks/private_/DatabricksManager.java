package com.ixdaro.vallarel.directquery.databricks.private_;

import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.private_.directquery.ASqlCompositeDatabaseHolder;
import com.ixdaro.vallarel.application.private_.directquery.sql.ASqlDatabaseManager;
import com.ixdaro.vallarel.application.private_.directquery.sql.agg.SingleValueSqlAggregationFunction;
import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.databricks.api.DatabricksConnectionProperties;
import com.ixdaro.database.databricks.api.DatabricksDatabaseSettings;
import com.ixdaro.database.databricks.api.DatabricksDialectSettings;
import com.ixdaro.database.databricks.internal.config.DatabricksConfiguration;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.JdbcDiscoverer;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalTableDescription;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Version of the {@link ASqlDatabaseManager} which uses a {@link JdbcDiscoverer}.
 *
 * <p>Here the configuration is {@link DatabricksConfiguration} and the settings are {@link
 * DatabricksDatabaseSettings}.
 *
 */
public class DatabricksManager
    extends ASqlDatabaseManager<DatabricksConfiguration, DatabricksDatabaseSettings> {

  public DatabricksManager(DataManager dataManager) {
    super(dataManager);
  }

  @Override
  protected ASqlCompositeDatabaseHolder createDatabaseHolder(
      final DatabricksConfiguration config, final DatabricksDatabaseSettings settings) {
    return new DatabricksDatabaseHolder(config, settings);
  }

  @Override
  protected InternalTableDescription rawDiscover(SqlTableId sqlTableId) {
    // A new discoverer is built on each call, so it always reads the current configuration and
    // discoverer settings.
    return new JdbcDiscoverer((IJdbcConfiguration) config(), getDiscovererSettings())
        .fromTableId(sqlTableId);
  }

  @Override
  public Map<String, Map<String, List<String>>> listTables() {
    // Lists tables through the same JDBC configuration that discovery uses and converts the result
    // to nested name maps.
    return ASqlDatabaseManager.toTableNames(
        JdbcDiscoverer.listTables((IJdbcConfiguration) config()));
  }

  /**
   * Build a {@link DatabricksConnectionProperties} from the given parameters.
   *
   * @param connectionString the connection string
   * @param feedingConnectionString the feeding connection string
   * @param additionalProperties the additional properties
   * @return a databricks connection properties
   */
  static DatabricksConnectionProperties buildProperties(
          final String connectionString,
      final Map<String, String> additionalProperties,
          final String feedingConnectionString) {
    // Parameter order is connection string, properties, then feeding string, which differs from
    // the javadoc order. The feeding string may be null when that option was not given.
    final DatabricksConnectionProperties.DatabricksConnectionPropertiesBuilder propertiesBuilder =
        DatabricksConnectionProperties.builder()
            .connectionString(connectionString)
            .feedingConnectionString(feedingConnectionString);
    // Each map entry becomes one additional option, and map keys are unique, so no option is added
    // twice from here.
    additionalProperties.forEach(propertiesBuilder::additionalOption);
    return propertiesBuilder.build();
  }

  /**
   * Connects to the database using the configuration built by {@link DatabricksManager#setConfigAndSettingsConnectionToDatabricks} defined below.
   */
  public void connectToDatabricks(
      String connectionString,
      Map<String, String>
          redactedProperties,
      String feedingConnectionString,
      Duration maxQueryTimeout,
      DatabricksDatabaseSettings settings,
      DiscovererSettings discovererSettings,
      DatabricksDialectSettings dialectSettings) {
    // The configuration is built and stored first; only then is a holder set up with the database
    // settings, which the configuration step does not take.
    final DatabricksConfiguration config = setConfigAndSettingsConnectionToDatabricks(connectionString,
        redactedProperties, feedingConnectionString, maxQueryTimeout, discovererSettings, dialectSettings);
    setConnectionUsingDatabaseHolder(config, settings);
  }

  /** Set the configuration and the setting for the connection strategy. */
  public DatabricksConfiguration setConfigAndSettingsConnectionToDatabricks(String connectionString,
                                                                             Map<String, String>
                                                                                 redactedProperties, String feedingConnectionString, Duration maxQueryTimeout,
                                                                             DiscovererSettings discovererSettings, DatabricksDialectSettings dialectSettings) {
    final DatabricksConnectionProperties properties =
        buildProperties(connectionString, redactedProperties, feedingConnectionString);
    final DatabricksConfiguration config =
        DatabricksConfiguration.from(properties, maxQueryTimeout, dialectSettings);
    // Every configuration built here gets SingleValueSqlAggregationFunction registered before the
    // manager stores it.
    config.addAggregationFunction(new SingleValueSqlAggregationFunction());

    // Stores the configuration and discoverer settings on the manager.
    // createTemporaryDatabaseManager stops at this point, without a database holder.
    setConfigAndSettingsConnection(config, discovererSettings);
    return config;
  }

  /**
   * Updates the connection string and the password used to connect to the database.
   *
   * @param newConnectionString The new connection string to use.
   * @param newPassword The new password to use.
   */
  public void updateConnectionStringAndPassword(
      final String newConnectionString, final String newPassword) {
    // Changes the existing configuration object in place rather than building a new one.
    this.getConfig().updateConnectionStringAndPassword(newConnectionString, newPassword);
  }
}
