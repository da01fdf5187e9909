package io.vallarel.loading.sql.api;

import io.vallarel.loading.sql.private_.SqlDataSourceFactory;
import io.vallarel.runtime.private_.loading.DataTablesRegistry;

/** To Register the SQL plugin, call the {@link #init()} method. */
public final class SqlPlugin {

  private SqlPlugin() {}

  /** Register the SQL plugin. */
  public static void init() {
    // Makes the JDBC data table factory available through the data tables registry.
    DataTablesRegistry.register(new SqlDataSourceFactory());
  }
}
