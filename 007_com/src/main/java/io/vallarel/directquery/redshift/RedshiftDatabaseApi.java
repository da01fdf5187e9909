/*
 * Connects the DirectQuery layer to a Redshift database. connectToDatabase first validates the
 * caller's option map against the base, emulated-vectors and Redshift option sets. It then parses
 * those options into a settings object, builds a RedshiftManager through the parent class and
 * passes it the URL, password and settings. The cache and connection-limit methods read or change
 * that manager's configuration, so they depend on connectToDatabase having run first.
 */
package io.vallarel.directquery.redshift;

import com.ixdaro.database.redshift.api.RedshiftDirectQuerySettings;
import com.ixdaro.database.redshift.internal.config.RedshiftConfiguration;

import io.vallarel.DataManager;
import io.vallarel.directquery.sql.ASqlDatabaseApi;
import io.vallarel.directquery.sql.DirectQueryOptionsUtils;

import java.util.Map;

/** Redshift DirectQuery API. */
public class RedshiftDatabaseApi extends ASqlDatabaseApi<RedshiftManager> {

  /** DirectQuery Redshift external database key. */
  public static final String REDSHIFT_KEY = "REDSHIFT";

  /**
   * Constructor.
   *
   * @param manager the {@link DataManager}.
   */
  public RedshiftDatabaseApi(DataManager manager) {
    super(manager);
  }

  @Override
  public String getKey() {
    return REDSHIFT_KEY;
  }

  /** Redshift-specific DirectQuery options. NO SPECIFIC OPTIONS FOR THE MOMENT. */
  public enum RedshiftSpecificOptions {
    /**
     * Has no constants, so it adds no accepted keys to the validation in connectToDatabase.
     */
    ;
  }

  @Override
  public void connectToDatabase(String url, String password, Map<String, String> options) {
    // Validation runs before any option is parsed or any manager is built.
    DirectQueryOptionsUtils.validateOptions(
        options,
        DirectQueryOptionsUtils.BaseOptions.class,
        DirectQueryOptionsUtils.EmulatedVectorsOptions.class,
        RedshiftSpecificOptions.class);

    // Every builder value is parsed from the same options map that was just validated.
    final RedshiftDirectQuerySettings settings =
        RedshiftDirectQuerySettings.builder()
            .externalDatabaseQueryTimeout(
                DirectQueryOptionsUtils.BaseOptions.parseExternalDatabaseQueryTimeout(options))
            .maxSubQueriesAllowedInMultiStepsQuery(
                DirectQueryOptionsUtils.BaseOptions.parseMaxSubQueriesAllowedInMultiStepsQuery(
                    options))
            .getByKeyBehavior(DirectQueryOptionsUtils.BaseOptions.parseGetByKeyBehavior(options))
            .useAutoVectorizer(
                DirectQueryOptionsUtils.EmulatedVectorsOptions.parseUseAutoVectorizer(options))
            .autoVectorizerDelimiter(
                DirectQueryOptionsUtils.EmulatedVectorsOptions.parseAutoVectorizerDelimiter(options))
            .minThresholdForAutoVectorizer(
                DirectQueryOptionsUtils.EmulatedVectorsOptions.parseMinThresholdForAutoVectorizer(
                    options))
            .build();
    // The manager must exist before getManager() on the next line can return it for connecting.
    super.buildManager(() -> new RedshiftManager(this.dataManager));
    super.getManager().connectToRedshift(url, password, settings);
  }

  @Override
  public Boolean getCache() {
    // The cast holds because connectToRedshift installs a RedshiftConfiguration on the manager.
    return ((RedshiftConfiguration) super.getManager().config()).useCache();
  }

  @Override
  public void setCache(boolean cache) {
    ((RedshiftConfiguration) super.getManager().config()).setUseCache(cache);
  }

  @Override
  public void setMaximumConcurrentConnections(int maximumConnections) {
    ((RedshiftConfiguration) super.getManager().config())
        .setMaximumConcurrentConnections(maximumConnections);
  }
}
