package com.ixdaro.database.databricks.internal;

import com.ixdaro.database.databricks.api.DatabricksDatabaseSettings;
import com.ixdaro.database.databricks.internal.config.DatabricksConfiguration;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.jdbc.JdbcDatabase;
import com.ixdaro.database.sql.internal.jdbc.JdbcDatabase.DefaultEmulatedTimeTravelServiceFactory;
import com.ixdaro.database.sql.internal.jdbc.JdbcDatabase.DefaultVersionAccessorFactory;
import com.ixdaro.database.sql.internal.jdbc.JdbcDatabase.DefaultVersionFactory;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;
import com.ixdaro.database.sql.internal.version.impl.ISqlTimeTravelServiceFactory;

/** Databricks database utilities. */
public final class DatabricksUtils {

  /**
   * Holds only static factory methods and is never instantiated.
   */
  private DatabricksUtils() {}

  /**
   * Creates a Databricks {@link JdbcDatabase} from the given configuration.
   *
   * @param configuration The Databricks configuration
   * @param settings The Databricks database settings
   * @param schema The database schema
   * @param creationContext The creation context for the database
   * @return the created database
   */
  public static JdbcDatabase newDatabase(
      DatabricksConfiguration configuration,
      DatabricksDatabaseSettings settings,
      InternalSchemaDescription schema,
      CreationContext creationContext) {
    // The time travel factory comes from the same settings passed to the database, so the policy
    // and the database always agree.
    return new JdbcDatabase(
        configuration,
        settings,
        schema,
        creationContext,
        getDefaultTimeTravelServiceFactory(configuration, settings));
  }

  /**
   * Default version accessor factory for databases created by {@linkplain
   * #newDatabase(DatabricksConfiguration, DatabricksDatabaseSettings, InternalSchemaDescription,
   * CreationContext)}.
   *
   * @param creationContext the context in which the current version factory will be used
   * @param configuration the Databricks configuration
   * @param databaseSettings the settings used in the created database
   * @return the created factory
   */
  public static DefaultVersionAccessorFactory getDefaultFactory(
      CreationContext creationContext,
      DatabricksConfiguration configuration,
      DatabricksDatabaseSettings databaseSettings) {

    // A second time travel factory is built with the same selection as newDatabase, so both paths
    // pick emulated or native time travel the same way.
    return new DefaultVersionAccessorFactory(
        creationContext,
        new DefaultVersionFactory<>(
            configuration,
            databaseSettings,
            getDefaultTimeTravelServiceFactory(configuration, databaseSettings)));
  }

  private static ISqlTimeTravelServiceFactory<?> getDefaultTimeTravelServiceFactory(
      DatabricksConfiguration configuration, DatabricksDatabaseSettings settings) {

    // Only DISABLED falls back to emulated time travel. Every other policy uses native Databricks
    // time travel and passes on the policy and the discovery query timeout.
    return settings.timeTravelPolicy().equals(DatabricksDatabaseSettings.TimeTravelPolicy.DISABLED)
        ? DefaultEmulatedTimeTravelServiceFactory.from(configuration, settings)
        : new DefaultNativeTimeTravelServiceFactory(
            configuration,
            settings.timeTravelPolicy(),
            settings.timeTravelDiscoveryQueryTimeout());
  }
}
