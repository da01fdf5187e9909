package io.vallarel.directquery.databricks;

import com.ixdaro.database.databricks.api.DatabricksConnectionProperties;
import com.ixdaro.database.databricks.api.DatabricksDirectQuerySettings;
import com.ixdaro.database.databricks.internal.config.DatabricksConfiguration;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlSumProductAggregationFunction;
import com.ixdaro.database.sql.internal.jdbc.JdbcDiscoverer;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;

import io.vallarel.DataManager;
import io.vallarel.directquery.ASqlCompositeDatabaseHolder;
import io.vallarel.directquery.plugin.DirectQueryPlugin;
import io.vallarel.directquery.sql.ASqlDatabaseManager;
import io.vallarel.directquery.sql.agg.SingleValueSqlAggregationFunction;

import java.util.List;
import java.util.Map;

/**
 * Manager for a Databricks database connection.
 *
 */
public class DatabricksManager extends ASqlDatabaseManager<DatabricksConfiguration> {

  public DatabricksManager(final DataManager dataManager) {
    super(dataManager);
  }

  @Override
  protected ASqlCompositeDatabaseHolder createDatabaseHolder(DatabricksConfiguration config) {
    // The holder takes this configuration and closes it when it stops.
    return new DatabricksDatabaseHolder(config);
  }

  @Override
  protected SqlDataTable discover(final SqlTableId tableId) {
    // Each call builds a new discoverer over the current configuration.
    return new JdbcDiscoverer(config()).fromTableId(tableId);
  }

  @Override
  public Map<String, Map<String, List<String>>> listTables() {
    return toTableNames(JdbcDiscoverer.listTables(config()));
  }

  /**
   * Connect to a Databricks database.
   *
   * @param jdbcUrl The JDBC url used to connect to the cluster.
   * @param password Password for the cluster. Will be added  on the connection string on the PWD option.
   * @param heavyLoadConnectionString The connection string used to connect to the database if a heavy load is expected.
   * @param settings Settings to setup the database connection. See {@link DatabricksDirectQuerySettings} for more
   * details.
   */
  public void connectToDatabricks(
      final String jdbcUrl, final String password, final String heavyLoadConnectionString, final DatabricksDirectQuerySettings settings) {

    // The password is added as the PWD option next to the connection string. The heavy-load string
    // may be null.
    final DatabricksConnectionProperties connectionProperties = DatabricksConnectionProperties.builder()
            .connectionString(jdbcUrl)
            .heavyLoadConnectionString(heavyLoadConnectionString)
            .additionalOption("PWD", password)
            .build();
    final DatabricksConfiguration configuration = new DatabricksConfiguration(
            connectionProperties,
            settings);

    // One sum-product function is registered per key, plus the single-value function. All of them
    // are added before setConnection, so the configuration is complete when it is handed over.
    DirectQueryPlugin.VALLAREL_SUM_PRODUCT_KEYS.forEach(
        key -> configuration.addAggregationFunction(new SqlSumProductAggregationFunction(key)));
    configuration.addAggregationFunction(new SingleValueSqlAggregationFunction());

    setConnection(configuration);
  }
}
