/*
 * Turns a connection URL and a string option map into a BigQuery connection. The URL, when
 * present, is read as a filesystem path to a credentials file. The options are first checked
 * against the accepted option enums, then parsed into timeout, discoverer, time-travel and cache
 * values that are handed to a BigqueryManager. connectToDatabase builds the manager held by the
 * base class and connects it through a database holder. createTemporaryDatabaseManager instead
 * returns a separate, configuration-only manager to the caller. getCache reads the cache flag back
 * from the held manager, so it depends on connectToDatabase having run first.
 */
package com.ixdaro.vallarel.directquery.bigquery.private_;

import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils;
import com.ixdaro.vallarel.application.private_.sql.ASqlDatabaseApi;
import com.ixdaro.database.bigquery.api.BigqueryDatabaseSettings;
import com.ixdaro.database.bigquery.internal.BigqueryConfiguration;
import com.ixdaro.database.sql.api.schema.EmulatedTimeTravelDescription;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** Class to handle connection to a Bigquery Database. */
public class BigqueryDatabaseApi extends ASqlDatabaseApi<BigqueryManager> {

  /**
   * Database key shared with the plugin's factory entry and returned by getKey.
   */
  public static final String BIGQUERY_KEY = "BIGQUERY";

  /**
   * Constructor of {@link BigqueryDatabaseApi}.
   *
   * @param manager the {@link DataManager}
   */
  public BigqueryDatabaseApi(DataManager manager) {
    super(manager);
  }

  @Override
  public String getKey() {
    return BIGQUERY_KEY;
  }

  @Override
  public @Nullable String passwordPropertyName() {
    // No option is named as a password property. Authentication goes through the credentials file
    // path or application default credentials instead.
    return null;
  }

  /** These are the options that are specific to the BigQuery plugin. */
  public enum BigQuerySpecificOptions {
    /**
     * The enum name is the option key read for the cache flag. Because this enum is listed in
     * validateOptions, USE_CACHE is among the accepted option names.
     */
    USE_CACHE
  }

  @Override
  public void connectToDatabase(
      String url, Map<String, String> options, Map<String, String> redactedProperties) {
    // Validation runs before any option is parsed or any manager is built.
    validateOptions(options);
    final BigqueryDatabaseSettings settings = generateBigqueryDatabaseSettings(options);
    final boolean useCache =
        DirectQueryOptionsUtils.parseUseCache(
            BigQuerySpecificOptions.USE_CACHE.name(), options, true);
    // buildManager gets a supplier rather than an instance, and getManager on the next line relies
    // on the manager it creates.
    buildManager(() -> new BigqueryManager(this.dataManager));
    // A null URL becomes a null path, which makes the manager use application default credentials.
    // A non-null URL is converted with Paths.get, so it must be a valid path string.
    getManager()
        .connectToBigquery(
            Optional.ofNullable(url).map(Paths::get).orElse(null),
            DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseQueryTimeout(options),
            settings,
            DirectQueryOptionsUtils.DiscovererOptions.parseDiscovererOptions(options),
            useCache);
  }

  private void validateOptions(Map<String, String> options) {
    // Each class in this array contributes the option names accepted for this database, so any new
    // option needs its enum listed here.
    DirectQueryOptionsUtils.validateOptions(
        options,
        new Class[] {
          DirectQueryOptionsUtils.BaseOptions.class,
          DirectQueryOptionsUtils.DiscovererOptions.class,
          DirectQueryOptionsUtils.TimeTravelOptions.class,
          DirectQueryOptionsUtils.EmulatedTimeTravelOptions.class,
          BigQuerySpecificOptions.class
        });
  }

  private static BigqueryDatabaseSettings generateBigqueryDatabaseSettings(
      Map<String, String> options) {
    final EmulatedTimeTravelDescription emulatedTimeTravel =
        DirectQueryOptionsUtils.EmulatedTimeTravelOptions.parseEmulatedTimeTravel(options);
    // This is the default handed to parseUseTimeTravel. It is "true" when no emulated time travel
    // is configured and "false" when an emulated description exists, so native time travel is on
    // by default only without emulation.
    final String nativeTimeTravelDefaultValue = Boolean.toString(emulatedTimeTravel == null);
    return BigqueryDatabaseSettings.builder()
        .maxSubQueriesAllowedInMultiStepQuery(
            DirectQueryOptionsUtils.BaseOptions.parseMaxSubQueriesAllowedInMultiStepQuery(options))
        .getByKeyBehavior(DirectQueryOptionsUtils.BaseOptions.parseGetByKeyBehavior(options))
        .useClusteringFields(DirectQueryOptionsUtils.BaseOptions.parseUseClusteringFields(options))
        .feedingQueryTimeout(
            DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseFeedingQueryTimeout(options))
        .emulatedTimeTravelDescription(emulatedTimeTravel)
        .useNativeTimeTravel(
            DirectQueryOptionsUtils.TimeTravelOptions.parseUseTimeTravel(
                options, nativeTimeTravelDefaultValue))
        .build();
  }

  @Override
  public BigqueryManager createTemporaryDatabaseManager(
      String url, Map<String, String> options, Map<String, String> redactedProperties) {
    // Uses the same validation and cache parsing as connectToDatabase. However, no database
    // settings are built, and the returned manager is a fresh instance owned by the caller, not
    // the one held by this API.
    validateOptions(options);
    final boolean useCache =
        DirectQueryOptionsUtils.parseUseCache(
            BigQuerySpecificOptions.USE_CACHE.name(), options, true);
    final BigqueryManager bigqueryManager = new BigqueryManager(dataManager);
    bigqueryManager.setConfigAndSettingsConnectionToBigquery(
        Optional.ofNullable(url).map(Paths::get).orElse(null),
        DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseQueryTimeout(options),
        DirectQueryOptionsUtils.DiscovererOptions.parseDiscovererOptions(options),
        useCache);
    return bigqueryManager;
  }

  public Boolean getCache() {
    // Reads the manager held by this API, not any temporary manager returned earlier.
    return getManager().config().useCache();
  }
}
