/*
 * Connects DirectQuery to any database reached through its own JDBC driver, writing SQL in the
 * dialect of the provider given at construction. A live connection goes through connectToDatabase:
 * it validates the options, builds the database settings, makes a new GenericJdbcManager the live
 * one through buildManager, and then connects it. createTemporaryDatabaseManager runs the same
 * checks but hands back a separate manager that only has its configuration set. The password forms
 * inherited from ASqlDatabaseApi reach these overrides with the password under the "password"
 * property. GenericJdbcPlugin registers one factory of this API per dialect provider.
 */
package com.ixdaro.vallarel.directquery.jdbc.private_;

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
import com.ixdaro.database.jdbc.api.GenericJdbcDatabaseSettings;
import com.ixdaro.database.jdbc.api.IDirectQuerySqlDialectProvider;
import com.ixdaro.database.sql.internal.query.SplitSqlDialectAdapter;

import java.util.Map;

/**
 * API of a database reached through its own JDBC driver (any JDBC URL), in the dialect of an
 * {@link IDirectQuerySqlDialectProvider}; its key is the provider's key.
 */
public class GenericJdbcDatabaseApi extends ASqlDatabaseApi<GenericJdbcManager> {

  /**
   * Asked for a new dialect on every connection and every temporary manager, and supplies the key
   * of this API.
   */
  private final IDirectQuerySqlDialectProvider dialectProvider;

  /**
   * The constructor.
   *
   * @param manager the application manager.
   * @param dialectProvider the provider of the dialect of the database.
   */
  public GenericJdbcDatabaseApi(
      DataManager manager, IDirectQuerySqlDialectProvider dialectProvider) {
    super(manager);
    this.dialectProvider = dialectProvider;
  }

  @Override
  public String getKey() {
    // Same key as the one GenericJdbcPlugin registers the factory under, so the API found by a key
    // reports that key.
    return dialectProvider.key();
  }

  @Override
  public void connectToDatabase(
      String url, Map<String, String> options, Map<String, String> redactedProperties) {
    // Validation and settings come before buildManager, so options that throw here leave the
    // previous live connection running.
    validateOptions(options);
    final GenericJdbcDatabaseSettings settings = generateGenericJdbcDatabaseSettings(options);
    // buildManager stops the previous manager before connectToJdbc runs, so if connecting then
    // fails, the failed new manager is what getManager returns.
    buildManager(() -> new GenericJdbcManager(dataManager));
    // The query timeout and discoverer options go to the configuration; the settings built above
    // go to the database holder.
    getManager()
        .connectToJdbc(
            url,
            redactedProperties,
            new SplitSqlDialectAdapter(dialectProvider.createSqlDialect()),
            parseExternalDatabaseQueryTimeout(options),
            settings,
            parseDiscovererOptions(options));
  }

  /**
   * Reads five options into the settings of the database holder; the query timeout and the
   * discoverer options are read elsewhere.
   */
  private static GenericJdbcDatabaseSettings generateGenericJdbcDatabaseSettings(
      Map<String, String> options) {
    return GenericJdbcDatabaseSettings.builder()
        .maxSubQueriesAllowedInMultiStepQuery(parseMaxSubQueriesAllowedInMultiStepQuery(options))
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
    // Checks the options against the three groups that the parse calls of this class read from.
    DirectQueryOptionsUtils.validateOptions(
        options, BaseOptions.class, DiscovererOptions.class, EmulatedTimeTravelOptions.class);
  }

  @Override
  public GenericJdbcManager createTemporaryDatabaseManager(
      String url, Map<String, String> options, Map<String, String> redactedProperties) {
    // Same checks as connectToDatabase, so a temporary manager rejects the same options as a live
    // connection.
    validateOptions(options);
    // The result is discarded: malformed settings options throw here too.
    generateGenericJdbcDatabaseSettings(options);
    // Not passed through buildManager, so the live manager is neither replaced nor stopped.
    final GenericJdbcManager manager = new GenericJdbcManager(dataManager);
    // Only the configuration and discoverer settings are set: unlike connectToJdbc, no database
    // holder is built.
    manager.setConfigAndSettingsConnectionToJdbc(
        url,
        redactedProperties,
        new SplitSqlDialectAdapter(dialectProvider.createSqlDialect()),
        parseExternalDatabaseQueryTimeout(options),
        parseDiscovererOptions(options));
    return manager;
  }

  /** No result cache: the queries always reach the database. */
  @Override
  public Boolean getCache() {
    return Boolean.FALSE;
  }
}
