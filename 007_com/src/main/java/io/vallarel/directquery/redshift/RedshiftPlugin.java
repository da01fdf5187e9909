/*
 * Registers the Redshift API factory under REDSHIFT_KEY if that key is absent, then registers the
 * singleton plugin with the core plugin registry.
 */
package io.vallarel.directquery.redshift;

import io.vallarel.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import io.vallarel.directquery.plugin.DirectQueryPlugin;
import io.vallarel.plugins.CorePluginRegistry;

/**
 * DirectQuery Redshift Plugin
 */
public class RedshiftPlugin extends DirectQueryPlugin {
  private static final String NAME = "DirectQuery Redshift";

  /** singleton instance of this plugin. */
  public static final RedshiftPlugin INSTANCE = new RedshiftPlugin();

  private RedshiftPlugin() {
    // prevent instantiation
  }

  public static void init() {
    // The check stops a repeated init from registering the factory twice, but the core
    // registration below runs on every call.
    if (!ExternalDatabaseApiFactoryRegistry.containsKey(RedshiftDatabaseApi.REDSHIFT_KEY)) {
      ExternalDatabaseApiFactoryRegistry.registerApiFactory(
          RedshiftDatabaseApi.REDSHIFT_KEY, RedshiftDatabaseApi::new);
    }
    CorePluginRegistry.register(INSTANCE);
  }

  @Override
  public String getName() {
    return NAME;
  }
}
