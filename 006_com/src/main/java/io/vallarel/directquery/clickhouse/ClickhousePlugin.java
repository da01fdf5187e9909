package io.vallarel.directquery.clickhouse;

import io.vallarel.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import io.vallarel.directquery.plugin.DirectQueryPlugin;
import io.vallarel.plugins.CorePluginRegistry;

/**
 * Main class containing the registration methods for the plugin.
 */
public class ClickhousePlugin extends DirectQueryPlugin {

  /** Name of the current plugin. */
  private static final String NAME = "DirectQuery Clickhouse";

  /** Singleton instance of the plugin. */
  public static final ClickhousePlugin INSTANCE = new ClickhousePlugin();

  /** Constructor. */
  private ClickhousePlugin() {
    super();
  }

  /**
   * Registers this plugin to Vallarel.
   */
  public static void init() {
    // The factory is registered only when the key is absent, so calling init again does not
    // replace an existing factory.
    if (!ExternalDatabaseApiFactoryRegistry.containsKey(ClickhouseDatabaseApi.CLICKHOUSE_KEY)) {
      ExternalDatabaseApiFactoryRegistry.registerApiFactory(
          ClickhouseDatabaseApi.CLICKHOUSE_KEY, ClickhouseDatabaseApi::new);
    }
    // Unlike the factory registration, this runs on every call to init.
    CorePluginRegistry.register(INSTANCE);
  }

  public String getName() {
    return NAME;
  }
}
