/*
 * Turns a URL and a map of string options into a Snowflake connection owned by a SnowflakeManager.
 * connectToDatabase first validates the options against the base, discoverer, time-travel and
 * Snowflake-specific groups. It then builds the database settings, builds the manager through
 * buildManager and asks that manager to configure the connection and attach a
 * SnowflakeDatabaseHolder. createTemporaryDatabaseManager parses the same options but returns a
 * separate manager with only its configuration set. getCache and getConfig read from the manager
 * built by connectToDatabase, so that call must come first.
 */
package com.ixdaro.vallarel.directquery.snowflake.private_;

import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils;
import com.ixdaro.vallarel.application.private_.sql.ASqlDatabaseApi;
import com.ixdaro.database.snowflake.api.SnowflakeDatabaseSettings;
import com.ixdaro.database.snowflake.api.SnowflakeDialectSettings;
import com.ixdaro.database.snowflake.api.SnowflakeProperties;
import com.ixdaro.database.snowflake.internal.config.SnowflakeConfiguration;
import com.ixdaro.database.sql.api.schema.EmulatedTimeTravelDescription;

import java.util.Map;

import net.snowflake.client.internal.core.SFSessionProperty;

public class SnowflakeDatabaseApi extends ASqlDatabaseApi<SnowflakeManager> {

  /**
   * Specific options needed by {@link com.ixdaro.database.snowflake.internal.config.SnowflakeConfiguration}
   * initialization.
   */
  public enum SnowflakeSpecificOptions {
    /**
     * Each constant's name is the literal key looked up in the options map through name().
     */
    MAIN_WAREHOUSE_NAME,
    FEEDING_WAREHOUSE_NAME,
    /**
     * Parsed as an int by parseMaxResultSetSize; an absent key gives 0.
     */
    MAX_RESULT_SET_SIZE,
    /**
     * When absent, the value falls back to SnowflakeProperties.DEFAULT_USE_CACHE.
     */
    USE_CACHE
  }

  /**
   * SnowflakePlugin also uses this key for the map entry that pairs it with this class's factory.
   */
  public static final String SNOWFLAKE_KEY = "SNOWFLAKE";

  /**
   * Creates a new {@code SnowflakeDatabaseApi} instance.
   *
   * @param manager {@link DataManager} of the current application
   */
  public SnowflakeDatabaseApi(DataManager manager) {
    super(manager);
  }

  @Override
  public String getKey() {
    return SNOWFLAKE_KEY;
  }

  @Override
  public String passwordPropertyName() {
    // Name of the password property of the Snowflake JDBC connector
    return SFSessionProperty.PASSWORD.getPropertyKey();
  }

  /**
   * An unrecognized option throws before buildManager is called, but a value that fails to parse
   * later, such as a non-numeric MAX_RESULT_SET_SIZE, throws after the manager has been built.
   */
  @Override
  public void connectToDatabase(
      String url, Map<String, String> options, Map<String, String> redactedProperties) {
    // 1. Navigate options, throwing exception in case of unrecognized option
    validateOptions(options);

    // 2. Construct needed classes
    // 2.1 Construct IDatabaseHolderSettings
    final SnowflakeDatabaseSettings settings = generateSnowflakeDatabaseSettings(options);

    // 2.2 Construct ISqlDialectSettings
    final SnowflakeDialectSettings dialectSettings = SnowflakeDialectSettings.builder().build();

    // 2.3 Build the manager
    buildManager(() -> new SnowflakeManager(dataManager));

    // 3. Contact database
    final Boolean useCache =
        DirectQueryOptionsUtils.parseUseCache(
            SnowflakeSpecificOptions.USE_CACHE.name(),
            options,
            SnowflakeProperties.DEFAULT_USE_CACHE);
    // Warehouse names are read straight from the map, so an absent key passes null.
    getManager()
        .connectToSnowflake(
            url,
            redactedProperties,
            options.get(SnowflakeSpecificOptions.MAIN_WAREHOUSE_NAME.name()),
            options.get(SnowflakeSpecificOptions.FEEDING_WAREHOUSE_NAME.name()),
            useCache,
            DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseQueryTimeout(options),
            parseMaxResultSetSize(options),
            settings,
            DirectQueryOptionsUtils.DiscovererOptions.parseDiscovererOptions(options),
            dialectSettings);
  }

  /**
   * Generate the {@link SnowflakeDatabaseSettings} specific for a Snowflake connected external
   * database.
   *
   * @param options DirectQueryOptions options
   * @return The generated {@link SnowflakeDatabaseSettings}
   */
  @SuppressWarnings("checkstyle:MethodLength")
  private SnowflakeDatabaseSettings generateSnowflakeDatabaseSettings(
      Map<String, String> options) {
    // This repeats the check that connectToDatabase has already made, and on the same map it
    // passes again.
    validateOptions(options);
    // Native time travel defaults to on only when no emulated time travel is configured
    final EmulatedTimeTravelDescription emulatedTimeTravel =
        DirectQueryOptionsUtils.EmulatedTimeTravelOptions.parseEmulatedTimeTravel(options);
    // Example: with no emulated time travel configured the parse returns null and the default
    // becomes "true"; with one configured the default becomes "false".
    final String nativeTimeTravelDefaultValue = Boolean.toString(emulatedTimeTravel == null);
    // Every builder value comes from the same options map, and each parse helper decides what an
    // absent key means.
    return SnowflakeDatabaseSettings.builder()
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

  /**
   * Validates the options, rejecting the ones that are not recognized.
   *
   * @param options the options to validate
   */
  private void validateOptions(Map<String, String> options) {
    // Every key must belong to one of these five option classes, so a new option group has to be
    // added here or its keys are rejected.
    DirectQueryOptionsUtils.validateOptions(
        options,
        DirectQueryOptionsUtils.BaseOptions.class,
        DirectQueryOptionsUtils.DiscovererOptions.class,
        DirectQueryOptionsUtils.EmulatedTimeTravelOptions.class,
        DirectQueryOptionsUtils.TimeTravelOptions.class,
        SnowflakeSpecificOptions.class);
  }

  /**
   * This builds no SnowflakeDatabaseSettings and no holder, and it bypasses buildManager, so the
   * returned manager is not kept by this object.
   */
  @Override
  public SnowflakeManager createTemporaryDatabaseManager(
      String url, Map<String, String> options, Map<String, String> redactedProperties) {
    validateOptions(options);
    // 2. Construct needed classes
    // 2.1 Construct the ISqlDialectSettings
    final SnowflakeDialectSettings dialectSettings = SnowflakeDialectSettings.builder().build();

    // 2.2 Create the manager
    final var tempManager = new SnowflakeManager(dataManager);

    // 3. Contact database
    final Boolean useCache =
        DirectQueryOptionsUtils.parseUseCache(
            SnowflakeSpecificOptions.USE_CACHE.name(),
            options,
            SnowflakeProperties.DEFAULT_USE_CACHE);
    // Only the configuration and the discoverer settings are set; unlike connectToSnowflake, no
    // database holder is attached.
    tempManager.setConfigAndSettingsConnectionToSnowflake(
        url,
        redactedProperties,
        options.get(SnowflakeSpecificOptions.MAIN_WAREHOUSE_NAME.name()),
        options.get(SnowflakeSpecificOptions.FEEDING_WAREHOUSE_NAME.name()),
        useCache,
        DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseQueryTimeout(options),
        parseMaxResultSetSize(options),
        DirectQueryOptionsUtils.DiscovererOptions.parseDiscovererOptions(options),
        dialectSettings);
    return tempManager;
  }

  /**
   * Example: "5000" gives 5000, an absent key gives 0, and "abc" makes Integer.parseInt throw
   * NumberFormatException.
   */
  private static int parseMaxResultSetSize(Map<String, String> options) {
    if (options.containsKey(SnowflakeSpecificOptions.MAX_RESULT_SET_SIZE.name())) {
      return Integer.parseInt(
          options.get(SnowflakeSpecificOptions.MAX_RESULT_SET_SIZE.name()));
    } else {
      return 0;
    }
  }

  /**
   * This reads the caching flag from the configuration of the manager stored by connectToDatabase.
   */
  public Boolean getCache() {
    return getManager().config().getCaching();
  }

  /**
   * The returned configuration is the one that SnowflakeDatabaseHolder closes when it stops.
   */
  public SnowflakeConfiguration getConfig() {
    return getManager().config();
  }

}
