/*
 * Holds the external Databricks database. On creation it builds a JdbcDatabase with an empty
 * schema from the stored configuration and the version accessor factory supplied by
 * DatabricksPlugin. On stop it closes that configuration before the parent stop runs.
 */
package io.vallarel.directquery.databricks;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.databricks.internal.config.DatabricksConfiguration;
import com.ixdaro.database.sql.internal.ASqlVersionAccessorFactory;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;
import com.ixdaro.database.sql.internal.jdbc.JdbcDatabase;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

import io.vallarel.directquery.ASqlCompositeDatabaseHolder;

/**
 * Implementation to access an external Databricks cluster.
 *
 */
public class DatabricksDatabaseHolder extends ASqlCompositeDatabaseHolder {

  /** The database configuration. Only set once. */
  private final DatabricksConfiguration configuration;

  public DatabricksDatabaseHolder(final DatabricksConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  protected ISqlDatabase createEmptyExternalDatabase(CreationContext context) {
    // The factory comes from the plugin's current supplier, which
    // setVersionAccessorFactorySupplier can replace.
    final ASqlVersionAccessorFactory<JdbcDataVersion> factory =
        DatabricksPlugin.getVersionAccessorFactory(context, this.configuration);
    // The database is created with an empty schema.
    return new JdbcDatabase(this.configuration, SqlDataSchema.builder().build(), context, factory);
  }

  @Override
  public synchronized void stop() {
    // The configuration given at construction is closed here, before the parent's stop.
    configuration.close();
    super.stop();
  }
}
