/*
 * Owns the Clickhouse connection and table discovery. connectToClickhouse parses the JDBC URL into
 * properties and adds the password. It then combines them with the DirectQuery settings into a
 * ClickhouseConfiguration, registers extra aggregation functions on it and stores it through
 * setConnection. The database holder, discover and the table listing all work from that stored
 * configuration.
 */
package io.vallarel.directquery.clickhouse;

import com.ixdaro.database.clickhouse.api.ClickhouseDirectQuerySettings;
import com.ixdaro.database.clickhouse.api.ClickhouseProperties;
import com.ixdaro.database.clickhouse.internal.ClickhouseConfiguration;
import com.ixdaro.database.clickhouse.internal.ClickhouseDiscoverer;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlSumProductAggregationFunction;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import io.vallarel.DataManager;
import io.vallarel.directquery.ASqlCompositeDatabaseHolder;
import io.vallarel.directquery.plugin.DirectQueryPlugin;
import io.vallarel.directquery.sql.ASqlDatabaseManager;
import io.vallarel.directquery.sql.agg.SingleValueSqlAggregationFunction;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ClickhouseManager extends ASqlDatabaseManager<ClickhouseConfiguration> {

  public ClickhouseManager(final DataManager dataManager) {
    super(dataManager);
  }

  @Override
  protected ASqlCompositeDatabaseHolder createDatabaseHolder(
          ClickhouseConfiguration databaseConfiguration)
  {
    // Each holder receives the configuration object itself, and closes it when stopped.
    return new ClickhouseDatabaseHolder(databaseConfiguration);
  }

  protected SqlDataTable discover(SqlTableId tableId) {
    return ClickhouseDiscoverer.fromTableId(config(), tableId);
  }

  public void connectToClickhouse(
      final String databaseUrl,
      final String password,
      final ClickhouseDirectQuerySettings directQuerySettings) {
    final ClickhouseConfiguration config;
    try {
      // A malformed URL throws URISyntaxException here, which is rethrown below as an unchecked
      // exception with the message Incorrect URL, so setConnection is never reached.
      ClickhouseProperties properties = ClickhouseProperties.from(databaseUrl);
      // The password is set on a builder copy of the parsed properties, so it is supplied
      // separately from the URL.
      config =
          ClickhouseConfiguration.from(
              properties
                  .toBuilder()
                  .password(password)
                  .build(), directQuerySettings);

      // To add new aggregation function
      DirectQueryPlugin.VALLAREL_SUM_PRODUCT_KEYS.forEach(
          k -> config.addAggregationFunction(new SqlSumProductAggregationFunction(k)));
      // Added after the sum-product functions, one for each key in VALLAREL_SUM_PRODUCT_KEYS.
      config.addAggregationFunction(new SingleValueSqlAggregationFunction());
    } catch (final URISyntaxException e) {
      throw new IxdaRoRuntimeException("Incorrect URL", e);
    }
    setConnection(config);
  }

  /**
   * Gives the same result as getClickhouseTableNames.
   */
  public Map<String, Map<String, List<String>>> listTables() {
    return getClickhouseTableNames();
  }

  public Map<String, Map<String, List<String>>> getClickhouseTableNames() {
    final Map<String, List<SqlTableId>> tablesBySchema = ClickhouseDiscoverer.listTables(config());
    // Each schema maps to a one-entry map keyed by the same schema name, which holds that schema's
    // table names in order; for example, schema s with tables a and b gives {s={s=[a, b]}}. Both
    // map levels are unmodifiable.
    return tablesBySchema.entrySet().stream()
        .collect(
            Collectors.toUnmodifiableMap(
                Map.Entry::getKey,
                e ->
                    Map.of(
                        e.getKey(),
                        e.getValue().stream()
                            .map(SqlTableId::getTableName)
                            .collect(Collectors.toUnmodifiableList()))));
  }
}
