/*
 * Adapts the generic SQL database API to Databricks by turning a string option map into database
 * settings, discoverer settings and dialect settings and passing them to a DatabricksManager.
 * connectToDatabase builds the settings, which also checks the options, creates a manager through
 * buildManager and asks it to connect. createTemporaryDatabaseManager checks the options itself
 * and configures a separate manager, stopping before the database holder step that
 * connectToDatabricks performs. Caching is not offered: getCache always throws.
 */
package com.ixdaro.vallarel.directquery.databricks.private_;

import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils;
import com.ixdaro.vallarel.application.private_.sql.ASqlDatabaseApi;
import com.ixdaro.database.databricks.api.DatabricksDatabaseSettings;
import com.ixdaro.database.databricks.api.DatabricksDialectSettings;
import com.ixdaro.database.sql.api.schema.EmulatedTimeTravelDescription;

import java.util.Map;

/**
 * Implementation of {@link IExternalDatabaseApi} for {@link DatabricksManager}.
 *
 */
public class DatabricksDatabaseApi extends ASqlDatabaseApi<DatabricksManager> {

  public static final String DATABRICKS_KEY = "DATABRICKS";

  public DatabricksDatabaseApi(DataManager dataManager) {
    super(dataManager);
  }

  @Override
  public String getKey() {
    return DATABRICKS_KEY;
  }

  @Override
  public String passwordPropertyName() {
    // it corresponds to the databricks default property name.
    return "PWD";
  }

  @Override
  public void connectToDatabase(
      final String connectionString,
      final Map<String, String> options,
      final Map<String, String> redactedProperties) {

    // Settings are built before any manager exists, and building them checks the option map, so a
    // bad map fails before anything is created.
    final DatabricksDatabaseSettings settings = generateDatabricksSettings(options);
    buildManager(() -> new DatabricksManager(this.dataManager));
    // The feeding connection string is read as is and is null when the option is absent; timeout,
    // discoverer and dialect settings are parsed from the same map.
    this.getManager()
        .connectToDatabricks(
            connectionString,
            redactedProperties,
            options.get(DatabricksSpecificOptions.FEEDING_CONNECTION_STRING.name()),
            DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseQueryTimeout(options),
            settings,
            DirectQueryOptionsUtils.DiscovererOptions.parseDiscovererOptions(options),
            DatabricksSpecificOptions.parseDialectSettings(options));
  }

  /**
   * Combines the base option parsers with the time travel choice into one immutable settings
   * object, checking the options first.
   */
  private DatabricksDatabaseSettings generateDatabricksSettings(Map<String, String> options) {
    validateOptions(options);

    final EmulatedTimeTravelDescription emulatedTimeTravel =
        DirectQueryOptionsUtils.EmulatedTimeTravelOptions.parseEmulatedTimeTravel(options);

    // When emulated time travel is configured the default policy is DISABLED, otherwise STRICT;
    // for example an empty map gives STRICT, while TIME_TRAVEL=DISABLED gives DISABLED either way.
    final String policyDefaultValue =
        emulatedTimeTravel == null
            ? DatabricksDatabaseSettings.TimeTravelPolicy.STRICT.name()
            : DatabricksDatabaseSettings.TimeTravelPolicy.DISABLED.name();
    // valueOf matches constant names exactly, so a TIME_TRAVEL value such as "strict" in lower
    // case throws IllegalArgumentException.
    final DatabricksDatabaseSettings.TimeTravelPolicy policy =
        DatabricksDatabaseSettings.TimeTravelPolicy.valueOf(
            options.getOrDefault(DatabricksSpecificOptions.TIME_TRAVEL.name(), policyDefaultValue));

    return DatabricksDatabaseSettings.builder()
        .maxSubQueriesAllowedInMultiStepQuery(
            DirectQueryOptionsUtils.BaseOptions.parseMaxSubQueriesAllowedInMultiStepQuery(options))
        .getByKeyBehavior(DirectQueryOptionsUtils.BaseOptions.parseGetByKeyBehavior(options))
        .useClusteringFields(DirectQueryOptionsUtils.BaseOptions.parseUseClusteringFields(options))
        .feedingQueryTimeout(
            DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseFeedingQueryTimeout(options))
        .emulatedTimeTravelDescription(emulatedTimeTravel)
        .timeTravelPolicy(policy)
        .build();
  }

  private void validateOptions(Map<String, String> options) {
    // Both connection paths call this method, so both check the options against the same four
    // option classes.
    DirectQueryOptionsUtils.validateOptions(
        options,
        new Class[] {
          DirectQueryOptionsUtils.BaseOptions.class,
          DirectQueryOptionsUtils.DiscovererOptions.class,
          DirectQueryOptionsUtils.EmulatedTimeTravelOptions.class,
          DatabricksSpecificOptions.class
        });
  }

  /**
   * Used to search optional or overridable settings of the {IExternalDatabaseApi}, which are not at
   * database level.
   */
  public enum DatabricksSpecificOptions {
    /**
     * Overrides the policy choice for {@link
     * com.ixdaro.database.sql.api.schema.timetravel.TimeTravelDescription}'s that are present
     * in the schema. The policy choices are described in {@link
     * DatabricksDatabaseSettings.TimeTravelPolicy}.
     *
     * @ldoc.key
     */
    TIME_TRAVEL,

    /** Optional feeding connection string. */
    FEEDING_CONNECTION_STRING,

    /**
     * Optional aggregation method for arrays, corresponds to {@link
     * DatabricksDialectSettings.ArrayAggregationPrecision}.
     */
    ARRAY_AGGREGATION_PRECISION;

    /**
     * Parse the dialect setting given to connection strategy.
     *
     * @param options the options given to the databricks connection strategy.
     * @return the parsed dialect settings.
     */
    public static DatabricksDialectSettings parseDialectSettings(final Map<String, String> options) {
      // Only the array aggregation precision is set here; other dialect settings keep the
      // builder's values.
      return DatabricksDialectSettings.builder()
          .arrayAggregationPrecision(parseArrayAggregationPrecision(options))
          .build();
    }

    /**
     * Parse the ArrayAggregationPrecision out of the given options.
     *
     * @return the corresponding array aggregation precision
     */
    public static DatabricksDialectSettings.ArrayAggregationPrecision parseArrayAggregationPrecision(
        Map<String, String> opts) throws IllegalArgumentException {
      // An absent key yields the default precision, while a present value must exactly match a
      // constant name; otherwise valueOf throws IllegalArgumentException, and a null value throws
      // NullPointerException.
      return opts.containsKey(ARRAY_AGGREGATION_PRECISION.name())
          ? DatabricksDialectSettings.ArrayAggregationPrecision.valueOf(
              opts.get(ARRAY_AGGREGATION_PRECISION.name()))
          : DatabricksDialectSettings.DEFAULT_ARRAY_AGGREGATION_PRECISION;
    }
  }

  @Override
  public DatabricksManager createTemporaryDatabaseManager(
      final String connectionString,
      final Map<String, String> options,
      final Map<String, String> redactedProperties) {

    // This path does not call generateDatabricksSettings, so the options are checked here instead.
    validateOptions(options);
    // Created directly rather than through buildManager, so this manager is separate from the one
    // used by connectToDatabase and belongs to the caller.
    final DatabricksManager databricksManager = new DatabricksManager(this.dataManager);
    // No DatabricksDatabaseSettings are passed, because this path does not go through
    // setConnectionUsingDatabaseHolder.
    databricksManager.setConfigAndSettingsConnectionToDatabricks(
        connectionString,
        redactedProperties,
        options.get(DatabricksSpecificOptions.FEEDING_CONNECTION_STRING.name()),
        DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseQueryTimeout(options),
        DirectQueryOptionsUtils.DiscovererOptions.parseDiscovererOptions(options),
        DatabricksSpecificOptions.parseDialectSettings(options));
    return databricksManager;
  }

  @Override
  public void updateConnectionStringAndPassword(
      final String newConnectionString, final String newPassword) {
    // Acts on the manager built by connectToDatabase, not on any temporary manager.
    this.getManager().updateConnectionStringAndPassword(newConnectionString, newPassword);
  }

  @Override
  public Boolean getCache() {
    // Always throws, whatever the connection state.
    throw new UnsupportedOperationException(
        "Caching is currently not supported with Databricks");
  }
}
