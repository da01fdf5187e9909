/*
 * Manages one generic JDBC connection. setConfigAndSettingsConnectionToJdbc builds a
 * GenericJdbcConfiguration from the URL, the redacted properties and the dialect, registers the
 * single-value aggregation on it, and stores it with the discoverer settings. connectToJdbc then
 * passes that configuration, together with the database settings, to
 * setConnectionUsingDatabaseHolder, which gets a GenericJdbcDatabaseHolder from
 * createDatabaseHolder. listTables and rawDiscover both read config(), so they need a
 * configuration set first.
 */
package com.ixdaro.vallarel.directquery.jdbc.private_;

import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.private_.directquery.ASqlCompositeDatabaseHolder;
import com.ixdaro.vallarel.application.private_.directquery.sql.ASqlDatabaseManager;
import com.ixdaro.vallarel.application.private_.directquery.sql.agg.SingleValueSqlAggregationFunction;
import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.jdbc.api.GenericJdbcDatabaseSettings;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.JdbcDiscoverer;
import com.ixdaro.database.sql.internal.jdbc.connection.GenericJdbcConfiguration;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalTableDescription;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Custom {@link ASqlDatabaseManager} for a database reached through its own JDBC driver.
 */
public class GenericJdbcManager
    extends ASqlDatabaseManager<GenericJdbcConfiguration, GenericJdbcDatabaseSettings> {

  /** Size of the connection pool, the default of the other JDBC connectors. */
  public static final int CONNECTION_POOL_SIZE = 10;

  public GenericJdbcManager(final DataManager dataManager) {
    super(dataManager);
  }

  @Override
  public Map<String, Map<String, List<String>>> listTables() {
    // The discoverer lists the tables over the current configuration, and the base class's
    // toTableNames reshapes the result.
    return toTableNames(JdbcDiscoverer.listTables(config()));
  }

  @Override
  protected ASqlCompositeDatabaseHolder createDatabaseHolder(
      GenericJdbcConfiguration config, GenericJdbcDatabaseSettings settings) {
    return new GenericJdbcDatabaseHolder(config, settings);
  }

  @Override
  protected InternalTableDescription rawDiscover(SqlTableId tableId) {
    // A new discoverer is made on each call, so it picks up the current configuration and
    // discoverer settings.
    return new JdbcDiscoverer(config(), getDiscovererSettings()).fromTableId(tableId);
  }

  public void connectToJdbc(
      String url,
      Map<String, String> redactedProperties,
      ISqlDialect dialect,
      Duration maxQueryTimeout,
      GenericJdbcDatabaseSettings databaseSettings,
      DiscovererSettings discovererSettings) {
    // The configuration is built and stored first because the database holder is built from it.
    setConnectionUsingDatabaseHolder(
        setConfigAndSettingsConnectionToJdbc(
            url, redactedProperties, dialect, maxQueryTimeout, discovererSettings),
        databaseSettings);
  }

  /**
   * Every redacted property becomes a property of the JDBC driver.
   *
   * @return the configuration, on which connectToJdbc builds a database holder
   */
  public GenericJdbcConfiguration setConfigAndSettingsConnectionToJdbc(
      String url,
      Map<String, String> redactedProperties,
      ISqlDialect dialect,
      Duration maxQueryTimeout,
      DiscovererSettings discovererSettings) {
    final Properties properties = new Properties();
    // Every entry is copied, so the password from ASqlDatabaseApi reaches the driver under its
    // property name; a null key or value makes Properties throw NullPointerException.
    properties.putAll(redactedProperties);
    final GenericJdbcConfiguration configuration =
        GenericJdbcConfiguration.from(
            url, properties, dialect, CONNECTION_POOL_SIZE, null, maxQueryTimeout);
    // Every configuration made here supports SINGLE_VALUE, which asks the dialect for its
    // single-value function.
    configuration.addAggregationFunction(new SingleValueSqlAggregationFunction());
    // The temporary path stops after this call; only connectToJdbc goes on to build a holder from
    // the returned configuration.
    setConfigAndSettingsConnection(configuration, discovererSettings);
    return configuration;
  }
}
