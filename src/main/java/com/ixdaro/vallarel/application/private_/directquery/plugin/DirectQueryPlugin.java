package com.ixdaro.vallarel.application.private_.directquery.plugin;

import com.ixdaro.vallarel.application.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import com.ixdaro.vallarel.application.internal.directquery.IExternalDatabaseApiFactory;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;

import java.util.Map;

/**
 * Plugin of one kind of external (DirectQuery) database: installing it registers the factory of
 * its API in the {@link ExternalDatabaseApiFactoryRegistry}.
 */
public abstract class DirectQueryPlugin implements Plugin {

  /**
   * @return the database key and the factory of the API of this kind of database
   */
  protected abstract Map.Entry<String, IExternalDatabaseApiFactory> getApiFactory();

  /** Registers the API factory under its key, unless a factory is already there. */
  @Override
  public void install() {
    final Map.Entry<String, IExternalDatabaseApiFactory> factory = getApiFactory();
    if (!ExternalDatabaseApiFactoryRegistry.containsKey(factory.getKey())) {
      ExternalDatabaseApiFactoryRegistry.registerApiFactory(factory.getKey(), factory.getValue());
    }
  }
}
