/*
 * Connects the application's SQL DirectQuery layer to a Clickhouse server. Both entry points first
 * check the option map against the base, discoverer, emulated-time-travel and Clickhouse-specific
 * option sets, then parse the query timeout and discoverer options from it. connectToDatabase also
 * builds database settings from the options and installs a ClickhouseManager through buildManager
 * before connecting with it. createTemporaryDatabaseManager instead returns a separate manager
 * that only has its configuration set. getConfiguration reads from whichever manager buildManager
 * installed, so it depends on connectToDatabase having run.
 */
package com.ixdaro.vallarel.directquery.clickhouse.private_;

import static com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseFeedingQueryTimeout;
import static com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseQueryTimeout;
import static com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.BaseOptions.parseGetByKeyBehavior;
import static com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.BaseOptions.parseMaxSubQueriesAllowedInMultiStepQuery;
import static com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.BaseOptions.parseUseClusteringFields;
import static com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.DiscovererOptions.parseDiscovererOptions;
import static com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.EmulatedTimeTravelOptions.parseEmulatedTimeTravel;

import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils;
import com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.BaseOptions;
import com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.DiscovererOptions;
import com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.EmulatedTimeTravelOptions;
import com.ixdaro.vallarel.application.private_.sql.ASqlDatabaseApi;
import com.ixdaro.database.clickhouse.api.ClickhouseDatabaseSettings;
import com.ixdaro.database.clickhouse.internal.ClickhouseConfiguration;

import java.util.Map;

/**
 * Clickhouse implementation for {@link IExternalDatabaseApi}.
 *
 */
public class ClickhouseDatabaseApi extends ASqlDatabaseApi<ClickhouseManager> {
  /** Key used to identify this {@link IExternalDatabaseApi}. */
  public static final String CLICKHOUSE_KEY = "CLICKHOUSE";

  public ClickhouseDatabaseApi(DataManager dataManager) {
    super(dataManager);
  }

  @Override
  public String getKey() {
    return CLICKHOUSE_KEY;
  }

  @Override
  public ClickhouseConfiguration getConfiguration() {
    return getManager().config();
  }

  @Override
  public void connectToDatabase(
      String url, String password, Map<String, String> options) {
    // Validation runs first, so rejected options stop the call before any settings are parsed or a
    // manager is built.
    validateOptions(options);
    final ClickhouseDatabaseSettings settings = generateClickhouseSettings(options);
    // buildManager receives a supplier rather than a manager, and the getManager call that follows
    // reads the manager it set up.
    buildManager(() -> new ClickhouseManager(dataManager));
    getManager()
        .connectToClickhouse(
            url,
            password,
            parseExternalDatabaseQueryTimeout(options),
            settings,
            parseDiscovererOptions(options));
  }

  /**
   * Collects the option-derived query tuning into one settings object: the sub-query limit,
   * get-by-key behavior, clustering fields, feeding query timeout and emulated time travel. The
   * manager then receives it together with the connection details.
   */
  private ClickhouseDatabaseSettings generateClickhouseSettings(Map<String, String> options) {
    return ClickhouseDatabaseSettings.builder()
        .maxSubQueriesAllowedInMultiStepQuery(parseMaxSubQueriesAllowedInMultiStepQuery(options))
        .getByKeyBehavior(parseGetByKeyBehavior(options))
        .useClusteringFields(parseUseClusteringFields(options))
        .feedingQueryTimeout(parseExternalDatabaseFeedingQueryTimeout(options))
        .emulatedTimeTravelDescription(parseEmulatedTimeTravel(options))
        .build();
  }

  @Override
  public ClickhouseManager createTemporaryDatabaseManager(
      String url, String password, Map<String, String> options) {
    // Unlike connectToDatabase, this builds no database settings and does not install the manager
    // through buildManager. The returned local manager is separate from the one getManager
    // returns.
    validateOptions(options);
    final var clickHouseManager = new ClickhouseManager(dataManager);
    clickHouseManager.setConfigAndSettingsConnectionToClickhouse(
        url, password, parseExternalDatabaseQueryTimeout(options), parseDiscovererOptions(options));
    return clickHouseManager;
  }

  private void validateOptions(Map<String, String> options) {
    DirectQueryOptionsUtils.validateOptions(
        options,
        BaseOptions.class,
        DiscovererOptions.class,
        EmulatedTimeTravelOptions.class,
        ClickhouseSpecificOptions.class);
  }

  @Override
  public Boolean getCache() {
    // Returns false, so this database API reports that it does not use a cache.
    return false;
  }

  /** Option keys for {@link ClickhouseDatabaseApi}. */
  public enum ClickhouseSpecificOptions {
    /**
     * The lone semicolon declares an enum with no constants. Clickhouse therefore adds no option
     * keys beyond the shared sets passed to validation.
     */
    ;
  }
}
