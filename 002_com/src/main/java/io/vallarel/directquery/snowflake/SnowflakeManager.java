/*
 * Builds and holds the Snowflake connection configuration and answers table discovery against it.
 * connectToSnowflake assembles connection properties, combines them with the settings, registers
 * extra aggregation functions and then installs the result through setConnection. discover and
 * listTables read the installed configuration through config(), so they expect connectToSnowflake
 * to have run.
 */
package io.vallarel.directquery.snowflake;

import com.ixdaro.database.snowflake.api.SnowflakeDirectQuerySettings;
import com.ixdaro.database.snowflake.api.SnowflakeProperties;
import com.ixdaro.database.snowflake.internal.config.SnowflakeConfiguration;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlSumProductAggregationFunction;
import com.ixdaro.database.sql.internal.jdbc.JdbcDiscoverer;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;

import io.vallarel.DataManager;
import io.vallarel.directquery.ASqlCompositeDatabaseHolder;
import io.vallarel.directquery.plugin.DirectQueryPlugin;
import io.vallarel.directquery.sql.ASqlDatabaseManager;
import io.vallarel.directquery.sql.agg.SingleValueSqlAggregationFunction;

import java.util.List;
import java.util.Map;

import net.snowflake.client.core.SFSessionProperty;

/** Database manager implementation for Snowflake. */
public class SnowflakeManager extends ASqlDatabaseManager<SnowflakeConfiguration> {

  /**
   * Constructor.
   *
   * @param dataManager the object managing data
   */
  public SnowflakeManager(DataManager dataManager) {
    super(dataManager);
  }

  @Override
  protected ASqlCompositeDatabaseHolder createDatabaseHolder(SnowflakeConfiguration config) {
    return new SnowflakeDatabaseHolder(config);
  }

  @Override
  protected SqlDataTable discover(final SqlTableId tableId) {
    // A fresh discoverer is built for every lookup, so no discovery state carries over between
    // tables; the cast assumes the configuration is a JDBC configuration.
    final JdbcDiscoverer discoverer =
        new JdbcDiscoverer((IJdbcConfiguration) this.config());
    return discoverer.fromTableId(tableId);
  }

  /**
   * @param connectionString the connection string
   * @param password the password to the connection
   * @param feedingWarehouseName the name of the warehouse used to load data
   * @param settings the database settings
   */
  public void connectToSnowflake(
      String connectionString, String password, String feedingWarehouseName, SnowflakeDirectQuerySettings settings) {
    SnowflakeProperties.SnowflakePropertiesBuilder builder = SnowflakeProperties.builder()
      .connectionString(connectionString)
      .feedingWarehouse(feedingWarehouseName);
    // The password is only added as a session option when one is given, so a null password adds no
    // PASSWORD option at all.
    if(password != null) {
      builder = builder.additionalOption(SFSessionProperty.PASSWORD, password);
    }
    SnowflakeProperties properties = builder.build();
    final SnowflakeConfiguration config =
        new SnowflakeConfiguration(properties, settings);

    // One sum-product function is registered per key in VALLAREL_SUM_PRODUCT_KEYS, before
    // setConnection, so these functions are already in the configuration when it is installed.
    DirectQueryPlugin.VALLAREL_SUM_PRODUCT_KEYS.forEach(
        key -> config.addAggregationFunction(new SqlSumProductAggregationFunction(key)));

    config.addAggregationFunction(new SingleValueSqlAggregationFunction());

    this.setConnection(config);
  }

  /**
   * Returns the discovered tables as nested maps built by toTableNames from the JDBC listing.
   */
  public Map<String, Map<String, List<String>>> listTables() {
    return toTableNames(
        JdbcDiscoverer.listTables((IJdbcConfiguration) this.config()));
  }

}
