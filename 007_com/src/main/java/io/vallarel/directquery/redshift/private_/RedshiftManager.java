/*
 * Builds and keeps the Redshift connection configuration, and serves table listing and table
 * discovery through JDBC. connectToRedshift assembles the driver properties and wraps them with
 * the query timeout in a RedshiftConfiguration. It then adds the sum-product and single-value
 * aggregation functions and stores the result through setConnection. listTables and rawDiscover
 * read that stored configuration back through config() and cast it to IJdbcConfiguration.
 */
package io.vallarel.directquery.redshift.private_;

import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.redshift.api.RedshiftDatabaseSettings;
import com.ixdaro.database.redshift.api.RedshiftProperties;
import com.ixdaro.database.redshift.internal.config.RedshiftConfiguration;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.agg.function.impl.SqlSumProductAggregationFunction;
import com.ixdaro.database.sql.internal.jdbc.JdbcDiscoverer;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.reagg.impl.SumProductReAggregationFunction;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalTableDescription;
import com.amazon.redshift.RedshiftProperty;

import io.vallarel.runtime.internal.DataManager;
import io.vallarel.runtime.private_.directquery.ASqlCompositeDatabaseHolder;
import io.vallarel.runtime.private_.directquery.plugin.DirectQueryPlugin;
import io.vallarel.runtime.private_.directquery.sql.ASqlDatabaseManager;
import io.vallarel.runtime.private_.directquery.sql.agg.SingleValueSqlAggregationFunction;

import java.time.Duration;
import java.util.List;
import java.util.Map;

public class RedshiftManager extends
    ASqlDatabaseManager<RedshiftConfiguration, RedshiftDatabaseSettings> {

  public RedshiftManager(final DataManager dataManager) {
    super(dataManager);
  }

  @Override
  public Map<String, Map<String, List<String>>> listTables() {
    // The cast requires the stored configuration to implement IJdbcConfiguration; otherwise it
    // throws ClassCastException.
    return toTableNames(JdbcDiscoverer.listTables((IJdbcConfiguration) this.config()));
  }

  @Override
  protected ASqlCompositeDatabaseHolder createDatabaseHolder(
          final RedshiftConfiguration config,
          final RedshiftDatabaseSettings settings) {
    return new RedshiftDatabaseHolder(config, settings);
  }

  @Override
  protected InternalTableDescription rawDiscover(final SqlTableId tableId) {
    // A new discoverer is created on each call with the current discoverer settings, so no
    // discoverer object is reused between tables.
    return new JdbcDiscoverer((IJdbcConfiguration) config(), getDiscovererSettings()).fromTableId(tableId);
  }

  public void connectToRedshift(
          final String url,
          final String password,
          final Duration maxQueryTimeout,
          final RedshiftDatabaseSettings settings,
          final DiscovererSettings discovererSettings,
          final int connectionPoolSize,
          final boolean useCache) {

    final RedshiftProperties.RedshiftPropertiesBuilder propertyBuilder =
            RedshiftProperties.builder()
            .connectionString(url)
            .enableCache(useCache)
                    .connectionPoolSize(connectionPoolSize);

    // A null password adds no PASSWORD option at all, leaving the connection string as the only
    // input.
    if(password != null) {
      propertyBuilder
              .additionalOption(RedshiftProperty.PASSWORD, password);
    }

    final RedshiftProperties properties = propertyBuilder.build();

    final RedshiftConfiguration config = new RedshiftConfiguration(properties, maxQueryTimeout);

    // Each key in VALLAREL_SUM_PRODUCT_KEYS gets both an aggregation function and a matching
    // re-aggregation function. The single-value function added after the loop has no
    // re-aggregation counterpart.
    DirectQueryPlugin.VALLAREL_SUM_PRODUCT_KEYS.forEach(
        key -> {
          config.addAggregationFunction(new SqlSumProductAggregationFunction(key));
          config.addReAggregationFunction(new SumProductReAggregationFunction(key));
        });
    config.addAggregationFunction(new SingleValueSqlAggregationFunction());

    // Called last so the configuration is stored only after every aggregation function has been
    // added to it.
    setConnection(config, settings, discovererSettings);
  }
}
