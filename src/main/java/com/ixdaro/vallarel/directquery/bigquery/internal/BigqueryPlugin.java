/*
 * Makes the BigQuery DirectQuery plugin available under a fixed plugin key and display name. Its
 * factory entry pairs the database key BIGQUERY with a constructor reference that builds a
 * BigqueryDatabaseApi from a DataManager.
 */
package com.ixdaro.vallarel.directquery.bigquery.internal;

import com.ixdaro.vallarel.application.internal.directquery.IExternalDatabaseApiFactory;
import com.ixdaro.vallarel.application.private_.directquery.plugin.DirectQueryPlugin;
import com.ixdaro.vallarel.directquery.bigquery.private_.BigqueryDatabaseApi;

import java.util.Map;

/** Plugin which enables the creation of a {@link BigqueryDatabaseApi}. */
public class BigqueryPlugin extends DirectQueryPlugin {

  /** Display name of the plugin. */
  private static final String NAME = "DirectQuery BigQuery";

  /**
   * Plugin key returned by key(). It is separate from the database key BIGQUERY used for the
   * factory entry.
   */
  private static final String KEY = "directquery-bigquery";

  @Override
  public String key() {
    return KEY;
  }

  @Override
  protected Map.Entry<String, IExternalDatabaseApiFactory> getApiFactory() {
    // The entry's key is the same constant that BigqueryDatabaseApi.getKey returns, so the factory
    // and the APIs it builds share one key.
    return Map.entry(BigqueryDatabaseApi.BIGQUERY_KEY, BigqueryDatabaseApi::new);
  }

  @Override
  public String getName() {
    return NAME;
  }
}
