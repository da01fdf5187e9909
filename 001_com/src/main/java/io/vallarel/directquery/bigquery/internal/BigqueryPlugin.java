/*
 * Plugs a BigQuery connector into the DirectQuery plugin base: it reports a fixed key and display
 * name and supplies a factory for the "BIGQUERY" entry.
 */
package io.vallarel.directquery.bigquery.internal;

import io.vallarel.directquery.bigquery.private_.BigqueryDatabaseApi;
import io.vallarel.runtime.internal.directquery.IExternalDatabaseApiFactory;
import io.vallarel.runtime.private_.directquery.plugin.DirectQueryPlugin;

import java.util.Map;

public class BigqueryPlugin extends DirectQueryPlugin {

  private static final String KEY = "directquery-bigquery";

  private static final String NAME = "DirectQuery BigQuery";

  @Override
  public String key() {
    return KEY;
  }

  @Override
  protected Map.Entry<String, IExternalDatabaseApiFactory> getApiFactory() {
    // The constructor reference serves as the factory, so each factory call builds a new
    // BigqueryDatabaseApi.
    return Map.entry("BIGQUERY", BigqueryDatabaseApi::new);
  }

  @Override
  public String getName() {
    return NAME;
  }
}
