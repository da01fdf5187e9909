package com.ixdaro.vallarel.directquery.jdbc.internal;

import com.ixdaro.database.jdbc.api.IDirectQuerySqlDialectProvider;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.vallarel.application.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.directquery.jdbc.private_.GenericJdbcDatabaseApi;

/**
 * The generic JDBC DirectQuery connector: a database reached through its own JDBC driver, written
 * to in the dialect of an {@link IDirectQuerySqlDialectProvider}.
 */
public class GenericJdbcPlugin implements Plugin {

  private static final String NAME = "DirectQuery JDBC";
  private static final String KEY = "directquery-jdbc";

  @Override
  public String key() {
    return KEY;
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Registers, for each dialect provider in the {@link Registry}, the factory of an API using its
   * dialect under the provider's key.
   */
  @Override
  public void install() {
    for (final IDirectQuerySqlDialectProvider provider :
        Registry.getPlugin(IDirectQuerySqlDialectProvider.class).values()) {
      ExternalDatabaseApiFactoryRegistry.registerApiFactory(
          provider.key(), dataManager -> new GenericJdbcDatabaseApi(dataManager, provider));
    }
  }
}
