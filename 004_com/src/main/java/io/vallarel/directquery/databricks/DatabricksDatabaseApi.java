/*
 * Connects the vallarel instance to Databricks. connectToDatabase checks the property map against
 * the allowed option enums and turns it into settings. It then creates a DatabricksManager and
 * hands it the URL, password, optional heavy-load string and those settings. Both cache accessors
 * always throw.
 */
package io.vallarel.directquery.databricks;

import com.ixdaro.database.databricks.api.DatabricksDirectQuerySettings;

import io.vallarel.DataManager;
import io.vallarel.directquery.sql.ASqlDatabaseApi;
import io.vallarel.directquery.sql.DirectQueryOptionsUtils;

import java.util.Map;

/**
 * Implementation of the DatabaseApi for connecting the vallarel instance to a Databricks database.
 */
public class DatabricksDatabaseApi extends ASqlDatabaseApi<DatabricksManager> {

  /**
   * Returned by getKey. DatabricksPlugin.init also registers the API factory under this key.
   */
  public static final String DATABRICKS_KEY = "DATABRICKS";

  public DatabricksDatabaseApi(final DataManager dataManager) {
    super(dataManager);
  }

  @Override
  public String getKey() {
    return DATABRICKS_KEY;
  }

  /**
   * Databricks-only property keys. Their constant names are the map keys read below, and
   * validation accepts them alongside the base and emulated-vector options.
   */
  public enum DatabricksSpecificOptions {
    TIME_TRAVEL,
    HEAVY_LOAD_CONNECTION_STRING
  }

  @Override
  public void connectToDatabase(String url, String password, Map<String, String> properties) {
    // Checks the property keys against the four option enums before any value is parsed or the
    // manager is built.
    DirectQueryOptionsUtils.validateOptions(
        properties,
        DirectQueryOptionsUtils.BaseOptions.class,
        DirectQueryOptionsUtils.EmulatedVectorsOptions.class,
        DatabricksSpecificOptions.class);
    // A missing TIME_TRAVEL key falls back to STRICT. A value that is not an exact constant name,
    // such as "strict" in lower case, makes valueOf throw IllegalArgumentException.
    final DatabricksDirectQuerySettings.TimeTravelPolicy timeTravelPolicy =
        DatabricksDirectQuerySettings.TimeTravelPolicy.valueOf(
            properties.getOrDefault(
                DatabricksSpecificOptions.TIME_TRAVEL.name(),
                DatabricksDirectQuerySettings.TimeTravelPolicy.STRICT.name()));
    final DatabricksDirectQuerySettings settings =
        DatabricksDirectQuerySettings.builder()
            .externalDatabaseQueryTimeout(
                DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseQueryTimeout(properties))
            .maxSubQueriesAllowedInMultiStepsQuery(
                DirectQueryOptionsUtils.BaseOptions.parseMaxSubQueriesAllowedInMultiStepsQuery(properties))
            .getByKeyBehavior(DirectQueryOptionsUtils.BaseOptions.parseGetByKeyBehavior(properties))
            .useAutoVectorizer(
                DirectQueryOptionsUtils.EmulatedVectorsOptions.parseUseAutoVectorizer(properties))
            .autoVectorizerDelimiter(
                DirectQueryOptionsUtils.EmulatedVectorsOptions.parseAutoVectorizerDelimiter(properties))
            .minThresholdForAutoVectorizer(
                DirectQueryOptionsUtils.EmulatedVectorsOptions.parseMinThresholdForAutoVectorizer(properties))
            .timeTravelPolicy(timeTravelPolicy)
            .build();
    // If any parsing above throws, this line is not reached and no manager is built.
    buildManager(() -> new DatabricksManager(dataManager));
    // HEAVY_LOAD_CONNECTION_STRING is optional; when it is absent, properties.get yields null and
    // that null is passed on.
    getManager()
        .connectToDatabricks(
            url,
            password,
            properties.get(DatabricksSpecificOptions.HEAVY_LOAD_CONNECTION_STRING.name()),
            settings);
  }

  @Override
  public Boolean getCache() {
    // Callers must not rely on caching for this database type, because both accessors throw.
    throw new UnsupportedOperationException(
        "Caching is currently not supported with Databricks");
  }

  @Override
  public void setCache(boolean cache) {
    throw new UnsupportedOperationException(
        "Caching is currently not supported with Databricks");
  }
}
