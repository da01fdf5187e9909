/*
 * Turns a user's URL, password and string options into a connected Redshift manager.
 * connectToDatabase checks the option keys, parses them into database settings, a pool size and a
 * cache flag, builds the manager, then passes everything to RedshiftManager.connectToRedshift.
 * getCache reads the cache flag back through that same manager.
 */
package io.vallarel.directquery.redshift.private_;

import com.ixdaro.database.redshift.api.RedshiftDatabaseSettings;
import com.ixdaro.database.redshift.api.RedshiftProperties;
import com.ixdaro.database.redshift.internal.config.RedshiftConfiguration;

import io.vallarel.runtime.internal.DataManager;
import io.vallarel.runtime.private_.directquery.sql.DirectQueryOptionsUtils;
import io.vallarel.runtime.private_.sql.ASqlDatabaseApi;

import java.util.Map;

public class RedshiftDatabaseApi extends ASqlDatabaseApi<RedshiftManager> {

  /**
   * Key under which RedshiftPlugin.init registers this API's factory; getKey returns it too.
   */
  public static final String REDSHIFT_KEY = "REDSHIFT";

  public RedshiftDatabaseApi(final DataManager dataManager) {
    super(dataManager);
  }

  @Override
  public String getKey() {
    return REDSHIFT_KEY;
  }

  @Override
  public void connectToDatabase(
          final String url,
          final String password,
          final Map<String, String> options) {

    // The shared option groups are passed together with RedshiftSpecificOptions, so the two
    // Redshift keys are among those the options are checked against.
    DirectQueryOptionsUtils.validateOptions(
            options,
            new Class[] {
                    DirectQueryOptionsUtils.BaseOptions.class,
                    DirectQueryOptionsUtils.DiscovererOptions.class,
                    DirectQueryOptionsUtils.EmulatedTimeTravelOptions.class,
                    RedshiftSpecificOptions.class});

    final RedshiftDatabaseSettings settings =
            RedshiftDatabaseSettings.builder()
                    .maxSubQueriesAllowedInMultiStepQuery(
                            DirectQueryOptionsUtils.BaseOptions.parseMaxSubQueriesAllowedInMultiStepQuery(options))
                    .getByKeyBehavior(DirectQueryOptionsUtils.BaseOptions.parseGetByKeyBehavior(options))
                    .useClusteringFields(DirectQueryOptionsUtils.BaseOptions.parseUseClusteringFields(options))
                    .feedingQueryTimeout(
                            DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseFeedingQueryTimeout(options))
                    .emulatedTimeTravelDescription(
                            DirectQueryOptionsUtils.EmulatedTimeTravelOptions.parseEmulatedTimeTravel(options))
                    .build();

    // The option is looked up by enum constant name, so its key is the literal
    // CONNECTION_POOL_SIZE. When it is absent the pool size is 450. A non-numeric value makes
    // Integer.parseInt throw NumberFormatException before any manager is built.
    final int connectionPoolSize =
            Integer.parseInt(
                    options.getOrDefault(
                            RedshiftSpecificOptions.CONNECTION_POOL_SIZE.name(),
                            String.valueOf(450)));

    // DEFAULT_USE_CACHE from the properties builder is passed as the fallback when USE_CACHE is
    // not given.
    final boolean useCache = DirectQueryOptionsUtils.parseUseCache(RedshiftSpecificOptions.USE_CACHE.name(),
            options,
            RedshiftProperties.RedshiftPropertiesBuilder.DEFAULT_USE_CACHE);

    // The manager is built only after all parsing, so bad options fail before it exists.
    // getManager on the next statement depends on this step.
    buildManager(() -> new RedshiftManager(this.dataManager));

    getManager().connectToRedshift(
            url,
            password,
            DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseQueryTimeout(options),
            settings,
            DirectQueryOptionsUtils.DiscovererOptions.parseDiscovererOptions(options),
            connectionPoolSize,
            useCache);
  }

  /**
   * Exposes the cache configuration option.
   * @return configured cache
   */
  public Boolean getCache() {
    return getManager().config().useCache();
  }

  /**
   * Redshift-specific database API arguments that can be passed by user during connection to database.
   */
  public enum RedshiftSpecificOptions {
    CONNECTION_POOL_SIZE,
    USE_CACHE,
  }

}
