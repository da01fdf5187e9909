/*
 * Turns a string option map into a Redshift connection. Each entry point first validates the
 * options, then parses the pool size, the cache flag and the database settings. connectToDatabase
 * builds the instance's own RedshiftManager and connects it fully through a database holder.
 * createTemporaryDatabaseManager instead returns a separate manager whose configuration is set but
 * which has no holder attached. getCache reads the cache flag back from the manager that
 * connectToDatabase built.
 */
package com.ixdaro.vallarel.directquery.redshift.private_;

import static com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseFeedingQueryTimeout;
import static com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseQueryTimeout;
import static com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.BaseOptions.parseGetByKeyBehavior;
import static com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.BaseOptions.parseMaxSubQueriesAllowedInMultiStepQuery;
import static com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.BaseOptions.parseUseClusteringFields;
import static com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.DiscovererOptions.parseDiscovererOptions;
import static com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.EmulatedTimeTravelOptions.parseEmulatedTimeTravel;
import static com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.parseUseCache;

import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils;
import com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.BaseOptions;
import com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.DiscovererOptions;
import com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.EmulatedTimeTravelOptions;
import com.ixdaro.vallarel.application.private_.sql.ASqlDatabaseApi;
import com.ixdaro.database.redshift.api.RedshiftDatabaseSettings;
import com.ixdaro.database.redshift.api.RedshiftProperties;
import com.amazon.redshift.RedshiftProperty;

import java.util.Map;

public class RedshiftDatabaseApi extends ASqlDatabaseApi<RedshiftManager> {

  /** Key for redshift key. */
  public static final String REDSHIFT_KEY = "REDSHIFT";

  /**
   * The constructor.
   *
   * @param manager the application manager.
   */
  public RedshiftDatabaseApi(DataManager manager) {
    super(manager);
  }

  @Override
  public String getKey() {
    return REDSHIFT_KEY;
  }

  @Override
  public String passwordPropertyName() {
    // The password property name comes from the Redshift JDBC driver's property enum, so it
    // matches the key the driver itself reads.
    return RedshiftProperty.PASSWORD.getName();
  }

  @Override
  public void connectToDatabase(
          String url,
          Map<String, String> options,
          Map<String, String> redactedProperties) {

    // Validation runs first, so an unknown option key throws before anything is parsed or built.
    validateOptions(options);
    final RedshiftDatabaseSettings settings = generateRedshiftDatabaseSettings(options);
    final int connectionPoolSize = getConnectionPoolSize(options);
    final Boolean useCache = getIsCacheUsedValue(options);
    // Validation and the settings, pool size and cache parsing all run before this point. A
    // failure in any of them therefore throws before the manager supplier is ever used.
    buildManager(() -> new RedshiftManager(dataManager));

    // The manager builds a RedshiftConfiguration from these values and then attaches it through a
    // database holder that carries the settings. The query timeout and discoverer options are
    // parsed only here.
    getManager()
            .connectToRedshift(
                    url,
                    redactedProperties,
                    parseExternalDatabaseQueryTimeout(options),
                    settings,
                    parseDiscovererOptions(options),
                    connectionPoolSize,
                    useCache);
  }

  /**
   * Parse the cache usage option.
   *
   * @param options the options map possibly containing the cache usage option.
   * @return whether the cache is used, or the default value if not found.
   */
  private Boolean getIsCacheUsedValue(final Map<String, String> options) {
    // The key is the enum constant's name, so the option must be spelled "USE_CACHE". When it is
    // absent, the Redshift properties builder's default applies.
    return parseUseCache(
            RedshiftSpecificOptions.USE_CACHE.name(),
            options,
            RedshiftProperties.RedshiftPropertiesBuilder.DEFAULT_USE_CACHE);
  }

  private int getConnectionPoolSize(Map<String, String> options) {
    // The option must be spelled "CONNECTION_POOL_SIZE". When it is absent the size is 450, and
    // "20" gives 20. A value that is not an integer makes parseInt throw NumberFormatException;
    // this code applies no range check.
    return Integer.parseInt(
            options.getOrDefault(
                    RedshiftSpecificOptions.CONNECTION_POOL_SIZE.name(),
                    String.valueOf(450)));
  }

  /**
   * This collects the generic direct-query options that the JDBC database uses into one settings
   * object: the sub-query limit, the get-by-key behaviour, clustering fields, the feeding timeout
   * and emulated time travel.
   */
  private RedshiftDatabaseSettings generateRedshiftDatabaseSettings(Map<String, String> options) {
    return RedshiftDatabaseSettings.builder()
            .maxSubQueriesAllowedInMultiStepQuery(
                    parseMaxSubQueriesAllowedInMultiStepQuery(options))
            .getByKeyBehavior(parseGetByKeyBehavior(options))
            .useClusteringFields(parseUseClusteringFields(options))
            .feedingQueryTimeout(parseExternalDatabaseFeedingQueryTimeout(options))
            .emulatedTimeTravelDescription(parseEmulatedTimeTravel(options))
            .build();
  }

  /**
   * Validate the options. Throw an exception if any option is not valid.
   *
   * @param options the options.
   */
  private void validateOptions(Map<String, String> options) {
    // Passing the Redshift-specific enum alongside the shared option classes is what makes
    // CONNECTION_POOL_SIZE and USE_CACHE accepted keys.
    DirectQueryOptionsUtils.validateOptions(
            options,
            BaseOptions.class,
            DiscovererOptions.class,
            EmulatedTimeTravelOptions.class,
            RedshiftSpecificOptions.class);
  }

  @Override
  public RedshiftManager createTemporaryDatabaseManager(
          String url, Map<String, String> options, Map<String, String> redactedProperties) {
    validateOptions(options);
    generateRedshiftDatabaseSettings(options);
    final int connectionPoolSize = getConnectionPoolSize(options);
    final Boolean useCache = getIsCacheUsedValue(options);
    // This manager is created directly, not through buildManager, so getManager and getCache do
    // not see it. The caller owns the returned manager.
    final RedshiftManager redshiftManager = new RedshiftManager(dataManager);
    redshiftManager.setConfigAndSettingsConnectionToRedshift(
            url,
            redactedProperties,
            parseExternalDatabaseQueryTimeout(options),
            parseDiscovererOptions(options),
            connectionPoolSize,
            useCache);
    return redshiftManager;
  }

  /**
   * Option keys are matched against these constant names exactly, both in validation and in
   * parsing.
   */
  public enum RedshiftSpecificOptions {
    CONNECTION_POOL_SIZE,
    USE_CACHE
  }

  public Boolean getCache() {

    // This reads the flag from the configuration of the manager built by connectToDatabase, not
    // from the options map.
    return getManager().config().useCache();
  }
}
