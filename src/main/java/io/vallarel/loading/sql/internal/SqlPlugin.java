/*
 * Plugin whose install registers a SQL data source factory with the data tables registry and whose
 * uninstall removes it by display name.
 */
package io.vallarel.loading.sql.internal;

import io.vallarel.loading.sql.private_.SqlDataSourceFactory;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.application.private_.loading.DataTablesRegistry;

public final class SqlPlugin implements Plugin {

  private static final String NAME = "JDBC";
  private static final String KEY = "jdbc";

  /** Installs the plugin registered under {@code KEY}. */
  public static void init() {
    // Looks the plugin up by its key rather than creating an instance of this class.
    Plugin.get(KEY).install();
  }

  public String getName() {
    return NAME;
  }

  public String key() {
    return KEY;
  }

  @Override
  public void install() {
    DataTablesRegistry.register(new SqlDataSourceFactory());
  }

  public void uninstall() {
    DataTablesRegistry.unregister(NAME);
  }
}
