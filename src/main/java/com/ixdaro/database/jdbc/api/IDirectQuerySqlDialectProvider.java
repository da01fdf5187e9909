package com.ixdaro.database.jdbc.api;

import com.ixdaro.tech.core.api.registry.IPluginValue;

/**
 * Gives the SQL dialect of a database reached by the generic JDBC DirectQuery connector; the
 * connector chooses the provider by its key. Providers are contributed to the registry as values of
 * the plugin of this interface, under their key.
 */
public interface IDirectQuerySqlDialectProvider extends IPluginValue {

  /** @return the key of the dialect (e.g. the name of the database) */
  String getKey();

  @Override
  default String key() {
    return getKey();
  }

  /** @return a new dialect */
  SqlDialect createSqlDialect();
}
