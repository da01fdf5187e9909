package io.vallarel.directquery.databricks;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.databricks.internal.DatabricksUtils;
import com.ixdaro.database.databricks.internal.config.DatabricksConfiguration;
import com.ixdaro.database.sql.internal.ASqlVersionAccessorFactory;
import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;

import io.vallarel.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import io.vallarel.directquery.plugin.DirectQueryPlugin;
import io.vallarel.plugins.CorePluginRegistry;

public class DatabricksPlugin extends DirectQueryPlugin {

  private static final String NAME = "DirectQuery Databricks";
  public static final DatabricksPlugin INSTANCE = new DatabricksPlugin();
  /**
   * This is static and shared by every Databricks holder. By default it uses
   * DatabricksUtils::getDefaultFactory.
   */
  private static VersionAccessorFactorySupplier versionAccessorFactorySupplier =
      DatabricksUtils::getDefaultFactory;

  /** Gets called at start to initialize the plugin and its components. */
  public static void init() {
    // The API factory is registered only if the key is absent, so calling init again keeps the
    // existing factory. Plugin registration below still runs on every call.
    if (!ExternalDatabaseApiFactoryRegistry.containsKey(DatabricksDatabaseApi.DATABRICKS_KEY)) {
      ExternalDatabaseApiFactoryRegistry.registerApiFactory(
          DatabricksDatabaseApi.DATABRICKS_KEY, DatabricksDatabaseApi::new);
    }
    CorePluginRegistry.register(INSTANCE);
  }

  /**
   * The constructor is private, so INSTANCE is the only plugin object.
   */
  private DatabricksPlugin() {}

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Method to set a custom versionAccessorFactorySupplier.
   *
   * @param factorySupplier The custom version accessor factory supplier.
   */
  static void setVersionAccessorFactorySupplier(
      final VersionAccessorFactorySupplier factorySupplier) {
    // Only databases created after this call use the new supplier.
    DatabricksPlugin.versionAccessorFactorySupplier = factorySupplier;
  }

  /** Function to create a {@link ASqlVersionAccessorFactory} from a {@link CreationContext}. */
  @FunctionalInterface
  interface VersionAccessorFactorySupplier {

    ASqlVersionAccessorFactory<JdbcDataVersion> getFactory(
        final CreationContext context, final DatabricksConfiguration configuration);
  }

  /**
   * Getter for the {@link ASqlVersionAccessorFactory} given by the current supplier.
   *
   * @param context The creation context for an external database.
   * @param configuration The configuration for the database.
   * @return The version accessor factory.
   */
  static ASqlVersionAccessorFactory<JdbcDataVersion> getVersionAccessorFactory(
      final CreationContext context, final DatabricksConfiguration configuration) {
    // The supplier is read at call time, not captured when a holder is built.
    return DatabricksPlugin.versionAccessorFactorySupplier.getFactory(context, configuration);
  }
}
