/*
 * Turns a string option map into a Snowflake connection for direct querying. connectToDatabase
 * validates the options against four option groups, parses them into one settings object, creates
 * the manager and hands it the URL, password, feeding warehouse and settings; getManager is only
 * called after buildManager has run. getConfig, getCache and setCache all go through the manager's
 * configuration, so they depend on a connection having been set up first. Snowflake-only options
 * are keyed by the enum constant names.
 */
package io.vallarel.directquery.snowflake;

import com.ixdaro.database.snowflake.api.SnowflakeDirectQuerySettings;
import com.ixdaro.database.snowflake.internal.config.SnowflakeConfiguration;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;

import io.vallarel.DataManager;
import io.vallarel.directquery.sql.ASqlDatabaseApi;
import io.vallarel.directquery.sql.DirectQueryOptionsUtils;
import io.vallarel.directquery.sql.DirectQueryOptionsUtils.BaseOptions;
import io.vallarel.directquery.sql.DirectQueryOptionsUtils.EmulatedVectorsOptions;
import io.vallarel.directquery.sql.DirectQueryOptionsUtils.TimeTravelOptionsLegacy;

import java.util.Map;

/** Database API implementation for Snowflake. */
public class SnowflakeDatabaseApi extends ASqlDatabaseApi<SnowflakeManager> {

  public static final String SNOWFLAKE_KEY = "SNOWFLAKE";

  public SnowflakeDatabaseApi(DataManager dataManager) {
    super(dataManager);
  }

  @Override
  public String getKey() {
    return SNOWFLAKE_KEY;
  }

  @Override
  public void connectToDatabase(String url, String password, Map<String, String> options) {

    // The options map must be non-null, since the parse helpers below call containsKey, get and
    // getOrDefault on it.
    DirectQueryOptionsUtils.validateOptions(
        options,
        BaseOptions.class,
        EmulatedVectorsOptions.class,
        TimeTravelOptionsLegacy.class,
        SnowflakeSpecificOptions.class);
    final SnowflakeDirectQuerySettings settings =
        SnowflakeDirectQuerySettings.builder()
            .externalDatabaseQueryTimeout(BaseOptions.parseExternalDatabaseQueryTimeout(options))
            .maxSubQueriesAllowedInMultiStepsQuery(
                BaseOptions.parseMaxSubQueriesAllowedInMultiStepsQuery(options))
            .getByKeyBehavior(BaseOptions.parseGetByKeyBehavior(options))
            .useAutoVectorizer(EmulatedVectorsOptions.parseUseAutoVectorizer(options))
            .autoVectorizerDelimiter(EmulatedVectorsOptions.parseAutoVectorizerDelimiter(options))
            .minThresholdForAutoVectorizer(
                EmulatedVectorsOptions.parseMinThresholdForAutoVectorizer(options))
            .useTimeTravel(TimeTravelOptionsLegacy.parseUseTimeTravelLegacy(options))
            .maxResultSetSize(parseMaxResultSetSize(options))
            .arrayAggWrapperFunctionName(parseArrayAggWrapperName(options))
            .build();

    // The manager is only created after validation and parsing, so options that fail there stop
    // the call before any manager exists.
    this.buildManager(() -> new SnowflakeManager(this.dataManager));

    // When FEEDING_WAREHOUSE_NAME is absent, Map.get yields null and that null is passed on as the
    // warehouse name.
    this.getManager()
        .connectToSnowflake(
            url,
            password,
            options.get(SnowflakeSpecificOptions.FEEDING_WAREHOUSE_NAME.name()),
            settings);
  }

  /**
   * Returns whether caching is enabled in the Snowflake configuration.
   *
   * @return the caching flag
   */
  public Boolean getCache() {
    return (this.getConfig().getCaching());
  }

  /**
   * Enables or disables caching in the Snowflake configuration.
   *
   * @param cache the toggle to enable or disable caching
   */
  public void setCache(boolean cache) {
    this.getConfig().setCaching(cache);
  }

  @Override
  public SnowflakeConfiguration getConfig() {
    // The cast relies on the manager's config being the SnowflakeConfiguration that
    // connectToSnowflake builds.
    return (SnowflakeConfiguration) this.getManager().config();
  }

  /**
   * Each constant's name() is the literal option key, so renaming a constant changes which map
   * entry is read.
   */
  public enum SnowflakeSpecificOptions {
    // Name of the warehouse used to load the data into Snowflake
    FEEDING_WAREHOUSE_NAME,
    // Name of the function wrapping array aggregations
    ARRAY_AGG_WRAPPER_FUNCTION_NAME,
    MAX_RESULT_SET_SIZE,
  }

  /**
   * An explicit MAX_RESULT_SET_SIZE wins over the registry property: a value of "5000" gives 5000,
   * while a non-numeric value makes Integer.parseInt throw NumberFormatException.
   */
  private static int parseMaxResultSetSize(Map<String, String> options) {
    if (options.containsKey(SnowflakeSpecificOptions.MAX_RESULT_SET_SIZE.name())) {
      var resultSetSizeAsString = options.get(SnowflakeSpecificOptions.MAX_RESULT_SET_SIZE.name());
      return Integer.parseInt(resultSetSizeAsString);
    } else {
      return getLegacyMaxResultSetSizeOrDefault();
    }
  }

  /**
   * Falls back to the settings class's default wrapper name only when the key is absent from the
   * map.
   */
  private static String parseArrayAggWrapperName(Map<String, String> options) {
    return options.getOrDefault(
        SnowflakeSpecificOptions.ARRAY_AGG_WRAPPER_FUNCTION_NAME.name(),
        SnowflakeDirectQuerySettings.DEFAULT_ARRAY_AGG_WRAPPER_FUNCTION_NAME);
  }

  /**
   * Reads the SNOWFLAKE_MAX_RESULTSET_SIZE property, passing 0 as the default for when it is not
   * set.
   */
  @Deprecated(since = "vallarel-python 0.8.6", forRemoval = true)
  private static int getLegacyMaxResultSetSizeOrDefault() {
    return PropertyRegistry.getInteger(IxdaRoProperty.SNOWFLAKE_MAX_RESULTSET_SIZE, 0);
  }
}
