/*
 * Holds the Databricks configuration and settings for one connection and builds the external
 * database from them on request. createEmptyExternalDatabase gets a version accessor factory from
 * DatabricksPlugin's current supplier, creates a JdbcDatabase with an empty schema description,
 * and passes it through the base class's cache wrapper. Stopping closes the configuration the
 * holder was given, so that configuration ends with the holder.
 */
package com.ixdaro.vallarel.directquery.databricks.private_;

import com.ixdaro.vallarel.application.private_.directquery.ASqlCompositeDatabaseHolder;
import com.ixdaro.vallarel.directquery.databricks.internal.DatabricksPlugin;
import com.ixdaro.database.databricks.api.DatabricksDatabaseSettings;
import com.ixdaro.database.databricks.internal.config.DatabricksConfiguration;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.ASqlVersionAccessorFactory;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;
import com.ixdaro.database.sql.internal.jdbc.JdbcDatabase;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;

/**
 * Databricks implementation of {@link ASqlCompositeDatabaseHolder}.
 *
 */
public class DatabricksDatabaseHolder extends ASqlCompositeDatabaseHolder {

  private final DatabricksConfiguration configuration;

  private final DatabricksDatabaseSettings settings;

  /**
   * Constructor.
   *
   * @param configuration the new configuration
   * @param settings the new settings
   */
  public DatabricksDatabaseHolder(
      final DatabricksConfiguration configuration, final DatabricksDatabaseSettings settings) {
    this.configuration = configuration;
    this.settings = settings;
  }

  @Override
  protected ISqlDatabase createEmptyExternalDatabase(CreationContext creationContext) {
    // Fetched on each creation, so the plugin's supplier at that moment decides the factory.
    ASqlVersionAccessorFactory<JdbcDataVersion> versionAccessorFactory =
        DatabricksPlugin.getVersionAccessorFactory(creationContext, configuration, settings);
    // The same configuration and settings passed to the version accessor factory are given to the
    // database, which starts with an empty schema description.
    return wrapExternalDbWithCache(
        new JdbcDatabase(
            configuration,
            settings,
            InternalSchemaDescription.emptySchema(),
            creationContext,
            versionAccessorFactory),
        creationContext);
  }

  /**
   * Closes the underlying holder and the configuration.
   */
  @Override
  public synchronized void stop() {
    // The configuration is closed before the parent's stop runs; the method is synchronized, so
    // two concurrent stop calls do not interleave.
    this.configuration.close();
    super.stop();
  }
}
