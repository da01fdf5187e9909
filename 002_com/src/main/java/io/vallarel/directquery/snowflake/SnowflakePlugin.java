/*
 * Registers Snowflake support for direct query. init adds the SnowflakeDatabaseApi factory under
 * the SNOWFLAKE key only if none is registered yet, so an existing factory is kept, and then
 * registers the single plugin instance with the core registry on every call.
 */
package io.vallarel.directquery.snowflake;

import io.vallarel.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import io.vallarel.directquery.plugin.DirectQueryPlugin;
import io.vallarel.plugins.CorePluginRegistry;

/** A plugin that enables the use of Snowflake through Direct Query. */
public class SnowflakePlugin extends DirectQueryPlugin {

  private static final String NAME = "DirectQuery Snowflake";

  /** Plugin instance. */
  public static final SnowflakePlugin INSTANCE = new SnowflakePlugin();

  private SnowflakePlugin() {}

  /** Initializes the plugin. */
  public static void init() {
    if (!ExternalDatabaseApiFactoryRegistry.containsKey(SnowflakeDatabaseApi.SNOWFLAKE_KEY)) {
      ExternalDatabaseApiFactoryRegistry.registerApiFactory(
          SnowflakeDatabaseApi.SNOWFLAKE_KEY, SnowflakeDatabaseApi::new);
    }
    CorePluginRegistry.register(INSTANCE);
  }

  @Override
  public String getName() {
    return NAME;
  }
}
