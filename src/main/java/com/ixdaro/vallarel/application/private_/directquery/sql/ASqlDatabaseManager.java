package com.ixdaro.vallarel.application.private_.directquery.sql;

import com.ixdaro.database.api.IDatabaseSettings;
import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.ASqlConfiguration;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalTableDescription;
import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.private_.directquery.ASqlCompositeDatabaseHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the connection to one external SQL database: its configuration, its discoverer settings
 * and, once connected, the holder of the database installed in the {@link DataManager}.
 *
 * @param <C> the configuration of the database
 * @param <S> the settings of the database
 */
public abstract class ASqlDatabaseManager<C extends ASqlConfiguration, S extends IDatabaseSettings> {

  /** The data manager receiving the holder. */
  protected final DataManager dataManager;

  /** The configuration, once set. */
  private C config;

  /** The discoverer settings, once set. */
  private DiscovererSettings discovererSettings;

  /** The holder this manager installed, or {@code null}. */
  private ASqlCompositeDatabaseHolder databaseHolder;

  /**
   * @param dataManager the data manager of the application
   */
  protected ASqlDatabaseManager(final DataManager dataManager) {
    this.dataManager = dataManager;
  }

  /**
   * @param config the configuration
   * @param settings the settings
   * @return a new holder of the database
   */
  protected abstract ASqlCompositeDatabaseHolder createDatabaseHolder(C config, S settings);

  /**
   * @param tableId a table of the external database
   * @return the description of the table
   */
  protected abstract InternalTableDescription rawDiscover(SqlTableId tableId);

  /**
   * @return the names of the tables of the database: catalog, then schema, then table names
   */
  public abstract Map<String, Map<String, List<String>>> listTables();

  /**
   * @param tableId a table of the external database
   * @return the description of the table
   */
  public InternalTableDescription discoverTable(final SqlTableId tableId) {
    return rawDiscover(tableId);
  }

  /**
   * @return the configuration, or {@code null} before it is set
   */
  public C config() {
    return this.config;
  }

  /**
   * @return the configuration, or {@code null} before it is set
   */
  public C getConfig() {
    return this.config;
  }

  /**
   * @return the discoverer settings, or {@code null} before they are set
   */
  protected DiscovererSettings getDiscovererSettings() {
    return this.discovererSettings;
  }

  /**
   * Sets the configuration and the discoverer settings; enough to list and discover tables.
   *
   * @param config the configuration
   * @param discovererSettings the discoverer settings
   */
  protected void setConfigAndSettingsConnection(
      final C config, final DiscovererSettings discovererSettings) {
    this.config = config;
    this.discovererSettings = discovererSettings;
  }

  /**
   * Creates and starts the holder of the database, and installs it in the {@link DataManager} (which
   * stops the holder installed before).
   *
   * @param config the configuration
   * @param settings the settings of the database
   */
  protected void setConnectionUsingDatabaseHolder(final C config, final S settings) {
    final ASqlCompositeDatabaseHolder holder = createDatabaseHolder(config, settings);
    holder.start();
    this.databaseHolder = holder;
    this.dataManager.setDatabaseHolder(holder);
  }

  /** Withdraws and stops the holder of this manager, if it is still the installed one. */
  public void stop() {
    final ASqlCompositeDatabaseHolder holder = this.databaseHolder;
    this.databaseHolder = null;
    if (holder != null && this.dataManager.removeDatabaseHolder(holder)) {
      holder.stop();
    }
  }

  /**
   * Groups table ids by catalog, then schema ({@code ""} for a missing one), keeping their order.
   *
   * @param tableIds table ids
   * @return the table names by catalog and schema
   */
  protected static Map<String, Map<String, List<String>>> toTableNames(
      final Collection<SqlTableId> tableIds) {
    final Map<String, Map<String, List<String>>> names = new LinkedHashMap<>();
    for (final SqlTableId id : tableIds) {
      names
          .computeIfAbsent(nonNull(id.getCatalogName()), k -> new LinkedHashMap<>())
          .computeIfAbsent(nonNull(id.getSchemaName()), k -> new ArrayList<>())
          .add(id.getTableName());
    }
    return names;
  }

  private static String nonNull(final String name) {
    return name == null ? "" : name;
  }
}
