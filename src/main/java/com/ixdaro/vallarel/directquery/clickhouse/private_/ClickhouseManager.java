package com.ixdaro.vallarel.directquery.clickhouse.private_;

import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.private_.directquery.ASqlCompositeDatabaseHolder;
import com.ixdaro.vallarel.application.private_.directquery.sql.ASqlDatabaseManager;
import com.ixdaro.vallarel.application.private_.directquery.sql.agg.SingleValueSqlAggregationFunction;
import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.clickhouse.api.ClickhouseDatabaseSettings;
import com.ixdaro.database.clickhouse.api.ClickhousePropertiesV2;
import com.ixdaro.database.clickhouse.internal.ClickhouseConfiguration;
import com.ixdaro.database.clickhouse.internal.ClickhouseDiscoverer;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalTableDescription;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.CollectionUtil;

import java.net.URISyntaxException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Clickhouse implementation of {@link ASqlDatabaseManager}.
 *
 */
public class ClickhouseManager
    extends ASqlDatabaseManager<ClickhouseConfiguration, ClickhouseDatabaseSettings> {

  public ClickhouseManager(DataManager dataManager) {
    super(dataManager);
  }

  @Override
  protected ASqlCompositeDatabaseHolder createDatabaseHolder(
      final ClickhouseConfiguration configuration, final ClickhouseDatabaseSettings settings) {
    return new ClickhouseDatabaseHolder(configuration, settings);
  }

  @Override
  protected InternalTableDescription rawDiscover(SqlTableId tableId) {
    // Discovery reads config() and the discoverer settings, so setConfigAndSettingsConnection must
    // have run first.
    return ClickhouseDiscoverer.fromTableId(config(), getDiscovererSettings(), tableId);
  }

  public void connectToClickhouse(
      String url,
      String password,
      Duration maxQueryTimeout,
      ClickhouseDatabaseSettings settings,
      DiscovererSettings discovererSettings) {
    final ClickhouseConfiguration config =
        setConfigAndSettingsConnectionToClickhouse(url, password, maxQueryTimeout, discovererSettings);
    // The config is set before the holder is built, because the holder takes this same config
    // together with the settings.
    setConnectionUsingDatabaseHolder(config, settings);
  }

  /**
   * Sets up the Config for the {@link #config} and the database settings.
   *
   * @see #setupClickhouseConfiguration(String, String, Duration)
   */
  public ClickhouseConfiguration setConfigAndSettingsConnectionToClickhouse(
          final String url, final String password, final Duration maxQueryTimeout, final DiscovererSettings discovererSettings) {
    // The aggregation function is registered inside setupClickhouseConfiguration, so connected and
    // temporary managers both get it.
    ClickhouseConfiguration config = setupClickhouseConfiguration(url, password, maxQueryTimeout);
    setConfigAndSettingsConnection(config, discovererSettings);
    return config;
  }

  /**
   * Creates and returns the {@link ClickhouseConfiguration} from the given parameters.
   *
   * @param url the url to the Clickhouse server
   * @param password the password to connect to Clickhouse
   * @param maxQueryTimeout the max amount of time to wait for database queries to run
   * @return the configuration
   * @throws IxdaRoRuntimeException if the {@code url} is invalid
   */
  private ClickhouseConfiguration setupClickhouseConfiguration(String url, String password, Duration maxQueryTimeout) {
    try {
      // The password argument is applied to a rebuilt copy of the parsed properties and overrides
      // whatever the URL supplied.
      final ClickhousePropertiesV2 properties = ClickhousePropertiesV2.from(url);
      final ClickhouseConfiguration config =
          ClickhouseConfiguration.from(
              properties
                  .toBuilder()
                  .password(password)
                  .build(),
              maxQueryTimeout);
      // Every configuration built here gets a SingleValueSqlAggregationFunction before it is
      // returned.
      config.addAggregationFunction(new SingleValueSqlAggregationFunction());
      return config;
    } catch (URISyntaxException e) {
      // Only URI parsing errors are wrapped here. Any other failure from the properties or
      // configuration propagates unchanged.
      throw new IxdaRoRuntimeException("Incorrect URL", e);
    }
  }

  /**
   * Lists tables in the database when the Clickhouse config already exists and is configured.
   *
   * @return a Catalog -> Schema -> [TableNames]
   */
  @Override
  public Map<String, Map<String, List<String>>> listTables() {
    return getClickhouseTableNames();
  }

  public Map<String, Map<String, List<String>>> getClickhouseTableNames() {
    Map<String, List<SqlTableId>> tablesBySchema = ClickhouseDiscoverer.listTables(config());
    // The discoverer groups tables only by schema, so every schema is placed under one catalog
    // whose key is the empty string, and only the table names are kept. For example, schema s with
    // tables a and b gives {"": {"s": ["a", "b"]}}. The result is immutable.
    return Map.of(
            "",
            CollectionUtil.mapValues(
                    tablesBySchema,
                    tables -> tables.stream().map(SqlTableId::getTableName).toList()));
  }
}
