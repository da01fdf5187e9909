/*
 * Builds a RedshiftConfiguration from a connection URL, an optional password and the settings,
 * registers extra aggregation functions on it and installs it with setConnection. Listing tables
 * and discovering a single table both read that configuration back through config() and use JDBC
 * discovery. createDatabaseHolder wraps a configuration in a RedshiftDatabaseHolder.
 * connectToRedshift therefore has to run before listTables or discover.
 */
package io.vallarel.directquery.redshift;

import com.ixdaro.database.redshift.api.RedshiftDirectQuerySettings;
import com.ixdaro.database.redshift.api.RedshiftProperties;
import com.ixdaro.database.redshift.internal.config.RedshiftConfiguration;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlSumProductAggregationFunction;
import com.ixdaro.database.sql.internal.jdbc.JdbcDiscoverer;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.amazon.redshift.RedshiftProperty;

import io.vallarel.DataManager;
import io.vallarel.directquery.ASqlCompositeDatabaseHolder;
import io.vallarel.directquery.plugin.DirectQueryPlugin;
import io.vallarel.directquery.sql.ASqlDatabaseManager;
import io.vallarel.directquery.sql.agg.SingleValueSqlAggregationFunction;

import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link ASqlDatabaseManager} for Redshift using direct query.
 */
public class RedshiftManager extends ASqlDatabaseManager<RedshiftConfiguration> {

  public RedshiftManager(DataManager dataManager) {
    super(dataManager);
  }

  @Override
  public Map<String, Map<String, List<String>>> listTables() {
    // The static JDBC listing is reshaped by toTableNames into a map of maps of table-name lists.
    return this.toTableNames(JdbcDiscoverer.listTables((IJdbcConfiguration) this.config()));
  }

  @Override
  protected ASqlCompositeDatabaseHolder createDatabaseHolder(RedshiftConfiguration config) {
    return new RedshiftDatabaseHolder(config);
  }

  @Override
  protected SqlDataTable discover(SqlTableId tableId) {
    // Each call creates a new discoverer from the current configuration.
    return new JdbcDiscoverer((IJdbcConfiguration) this.config())
        .fromTableId(tableId);
  }

  public void connectToRedshift(
      String url, String password, RedshiftDirectQuerySettings settings) {
    final RedshiftProperties.RedshiftPropertiesBuilder propertyBuilder =
        RedshiftProperties.builder().connectionString(url);
    // With a null password no option is added, so only the connection string is used.
    if (password != null) {
      propertyBuilder.additionalOption(RedshiftProperty.PASSWORD, password);
    }
    final RedshiftProperties properties = propertyBuilder.build();
    final RedshiftConfiguration config = new RedshiftConfiguration(properties, settings);
    // One sum-product function is added per key in VALLAREL_SUM_PRODUCT_KEYS, plus one single-value
    // function.
    DirectQueryPlugin.VALLAREL_SUM_PRODUCT_KEYS.forEach(
        key -> config.addAggregationFunction(new SqlSumProductAggregationFunction(key)));
    config.addAggregationFunction(new SingleValueSqlAggregationFunction());
    // setConnection receives the configuration only after all aggregation functions are registered
    // on it.
    this.setConnection(config);
  }
}
