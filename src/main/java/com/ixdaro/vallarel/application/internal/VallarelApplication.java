package com.ixdaro.vallarel.application.internal;

import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.contributions.IRegistryContributor;
import com.ixdaro.vallarel.application.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.application.private_.plugins.CorePluginRegistry;

import java.io.PrintStream;
import java.util.List;

/**
 * The start of the program: fills the {@link Registry} from {@link #CONTRIBUTORS}, installs every
 * contributed {@link Plugin} (a DirectQuery plugin registers its API factory in the {@link
 * ExternalDatabaseApiFactoryRegistry}), and creates the {@link DataManager}. No datastore is built
 * at start. {@link #close()} stops the data manager.
 */
public final class VallarelApplication implements AutoCloseable {

  /**
   * The registry contributors of the parts that are built, in order. The fragment has no discovery
   * file, so the list is explicit.
   */
  public static final List<IRegistryContributor> CONTRIBUTORS =
      List.of(
          new com.ixdaro.tech.observability.private_.contributions.MonitoringRegistryContributor(),
          new com.ixdaro.tech.arrow.private_.contributions.ArrowRegistryContributor(),
          new com.ixdaro.database.datastore.private_.contributions.DatastoreRegistryContributor(),
          new com.ixdaro.tech.chunks.private_.contributions.ChunksRegistryContributor(),
          new com.ixdaro.tech.aggregation.private_.contributions.AggregationRegistryContributor(),
          new com.ixdaro.vallarel.directquery.bigquery.private_.RegistryContributions(),
          new com.ixdaro.vallarel.directquery.clickhouse.private_.RegistryContributions(),
          new com.ixdaro.vallarel.directquery.redshift.private_.RegistryContributions(),
          new com.ixdaro.vallarel.directquery.databricks.private_.RegistryContributions(),
          new com.ixdaro.vallarel.directquery.snowflake.private_.RegistryContributions(),
          new com.ixdaro.vallarel.directquery.jdbc.private_.RegistryContributions(),
          new com.ixdaro.database.jdbcdremio.private_.contributions.DremioRegistryContributor(),
          new io.vallarel.loading.sql.private_.RegistryContributions()
          // ---- CONTRIBUTORS: one entry per part, added when that part compiles (comma
          // separated, no trailing comma)
          );

  /** The data manager of the running application. */
  private final DataManager dataManager;

  private VallarelApplication(final DataManager dataManager) {
    this.dataManager = dataManager;
  }

  /**
   * Starts the application with {@link #CONTRIBUTORS}.
   *
   * @return the started application
   */
  public static VallarelApplication start() {
    return start(CONTRIBUTORS);
  }

  /**
   * Starts the application with the given contributors.
   *
   * @param contributors the registry contributors
   * @return the started application
   */
  public static VallarelApplication start(final List<? extends IRegistryContributor> contributors) {
    Registry.initialize(contributors);
    CorePluginRegistry.installAll();
    return new VallarelApplication(new DataManager());
  }

  /**
   * @return the data manager of the application
   */
  public DataManager getDataManager() {
    return this.dataManager;
  }

  /**
   * Prints each installed plugin (key and name) and each registered DirectQuery key.
   *
   * @param out where to print
   */
  public void printInstalled(final PrintStream out) {
    out.println("Installed plugins:");
    for (final Plugin plugin : CorePluginRegistry.plugins()) {
      out.println("  " + plugin.key() + "\t" + plugin.getName());
    }
    out.println("DirectQuery keys:");
    for (final String key : ExternalDatabaseApiFactoryRegistry.keys()) {
      out.println("  " + key);
    }
  }

  /** Stops the data manager, and with it the installed database holder. */
  @Override
  public void close() {
    this.dataManager.stop();
  }

  /**
   * Starts the application, prints what is installed and stops.
   *
   * @param args not used
   */
  public static void main(final String[] args) {
    try (VallarelApplication application = start()) {
      application.printInstalled(System.out);
    }
  }
}
