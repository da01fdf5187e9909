/*
 * Entry point for a Clickhouse DirectQuery connection. connectToDatabase checks the option map,
 * parses the base options into ClickhouseDirectQuerySettings, builds a ClickhouseManager and asks
 * it to connect with the URL, password and settings. The configuration and aggregate-table methods
 * then delegate to the manager built there. Caching stays fixed off.
 */
package io.vallarel.directquery.clickhouse;

import com.ixdaro.database.clickhouse.api.ClickhouseDirectQuerySettings;
import com.ixdaro.database.clickhouse.internal.ClickhouseConfiguration;

import io.vallarel.DataManager;
import io.vallarel.api.directquery.IExternalDatabaseApi;
import io.vallarel.api.directquery.impl.AggregateTableDescription;
import io.vallarel.api.impl.AggregateProviderDescription;
import io.vallarel.directquery.sql.ASqlDatabaseApi;
import io.vallarel.directquery.sql.DirectQueryOptionsUtils;

import java.util.Map;

public class ClickhouseDatabaseApi extends ASqlDatabaseApi<ClickhouseManager> {

  /**
   * Registry key; ClickhousePlugin registers this class's constructor under it unless the key is
   * already present.
   */
  public static final String CLICKHOUSE_KEY = "CLICKHOUSE";

  public ClickhouseDatabaseApi(final DataManager dataManager) {
    super(dataManager);
  }

  public String getKey() {
    return CLICKHOUSE_KEY;
  }

  public ClickhouseConfiguration getConfiguration() {
    // Reads the configuration held by the manager that connectToDatabase builds.
    return getManager().config();
  }

  /**
   * Trigger the connection to the external database Clickhouse.
   *
   * @param databaseUrl Clickhouse JDBC URL
   * @param password Clickhouse JDBC password
   * @param config DirectQuery settings
   * @see ClickhouseDatabaseApi.ClickhouseSpecificOptions
   */
  public void connectToDatabase(
      final String databaseUrl, final String password, final Map<String, String> config) {

    // Validation runs before any option is parsed and before any manager is built, checking
    // against the base option set plus the empty ClickhouseSpecificOptions.
    DirectQueryOptionsUtils.validateOptions(
        config,
        DirectQueryOptionsUtils.BaseOptions.class,
        ClickhouseDatabaseApi.ClickhouseSpecificOptions.class);

    final ClickhouseDirectQuerySettings directQuerySettings =
        ClickhouseDirectQuerySettings.builder()
            .externalDatabaseQueryTimeout(
                DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseQueryTimeout(config))
            .maxSubQueriesAllowedInMultiStepsQuery(
                DirectQueryOptionsUtils.BaseOptions.parseMaxSubQueriesAllowedInMultiStepsQuery(config))
            .getByKeyBehavior(DirectQueryOptionsUtils.BaseOptions.parseGetByKeyBehavior(config))
            .build();

    // The manager is created through a supplier and shares this API's DataManager; it has to exist
    // before the connect call below, which reaches it through getManager.
    buildManager(() -> new ClickhouseManager(this.dataManager));

    getManager().connectToClickhouse(databaseUrl, password, directQuerySettings);
  }

  // Caching is not supported: always disabled
  public Boolean getCache() {
    return Boolean.FALSE;
  }

  /**
   * The flag is ignored, so getCache keeps returning false.
   */
  public void setCache(boolean cacheEnabled) {
  }

  // AGGREGATE TABLE
  public AggregateTableDescription deriveAggregateTable(
      final String pivotId,
      final AggregateProviderDescription aggregateProvider,
      final String externalDb,
      final String externalSchema,
      final String externalTable) {
    // Passes the pivot, provider and external db, schema and table names to the manager unchanged.
    return getManager()
        .deriveAggregateTable(pivotId, aggregateProvider, externalDb, externalSchema, externalTable);
  }

  public Map<IExternalDatabaseApi.SqlQueryType, String> getSqlForAggregateTableCreation(
      AggregateTableDescription aggregateProvider) {
    return getManager().getSqlForAggregateTableCreation(aggregateProvider);
  }

  /** Clickhouse specific options that can be passed to the DirectQuery API. */
  public enum ClickhouseSpecificOptions {
    ;
  }
}
