/*
 * Registers the Dremio dialect under the key "Dremio"; each createSqlDialect call delegates to
 * DremioSqlDialect and gets freshly built dialect objects.
 */
package com.ixdaro.database.jdbcdremio.internal;

import com.ixdaro.database.jdbc.api.IDirectQuerySqlDialectProvider;
import com.ixdaro.database.jdbc.api.SqlDialect;

/**
 * Provides a Dremio {@link SqlDialect}.
 */
public final class DremioSqlDialectProvider implements IDirectQuerySqlDialectProvider {

  private static final String CONNECTOR_KEY = "Dremio";

  @Override
  public String getKey() {
    return CONNECTOR_KEY;
  }

  @Override
  public SqlDialect createSqlDialect() {
    return DremioSqlDialect.sqlDialect();
  }
}
