package io.vallarel.directquery.redshift.api;

import io.vallarel.directquery.redshift.private_.RedshiftDatabaseApi;
import io.vallarel.runtime.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import io.vallarel.runtime.private_.directquery.plugin.DirectQueryPlugin;
import io.vallarel.runtime.private_.plugins.CorePluginRegistry;

/**
 * DirectQuery plugin for Redshift: registers the Redshift database API factory.
 */
public class RedshiftPlugin extends DirectQueryPlugin {

  /**
   * Only instance; the private constructor makes init always register this same object.
   */
  public static final RedshiftPlugin INSTANCE = new RedshiftPlugin();

  private static final String NAME = "DirectQuery Redshift";

  private RedshiftPlugin() {}

  /**
   * Initializes the Redshift plugin, registering its API factory if not already registered.
   */
  public static void init() {
    // Only the first init call registers the factory under REDSHIFT_KEY, while the plugin itself
    // is registered on every call.
    if (!ExternalDatabaseApiFactoryRegistry.containsKey(RedshiftDatabaseApi.REDSHIFT_KEY)) {
      ExternalDatabaseApiFactoryRegistry.registerApiFactory(
              RedshiftDatabaseApi.REDSHIFT_KEY,
              RedshiftDatabaseApi::new);
    }
    CorePluginRegistry.register(INSTANCE);
  }

  @Override
  public String getName() {
    return NAME;
  }
}
