package com.ixdaro.vallarel.directquery.snowflake.internal;

import com.ixdaro.vallarel.application.internal.directquery.IExternalDatabaseApiFactory;
import com.ixdaro.vallarel.application.private_.directquery.plugin.DirectQueryPlugin;
import com.ixdaro.vallarel.directquery.snowflake.private_.SnowflakeDatabaseApi;

import java.util.Map;

/**
 * DirectQuery Snowflake plugin.
 *
 * <p>This plugin will be loaded to enable APIs that allow connecting to a remote Snowflake
 * database.
 */
public class SnowflakePlugin extends DirectQueryPlugin {

  private static final String NAME = "DirectQuery Snowflake";
  private static final String KEY = "directquery-snowflake";

  @Override
  public String key() {
    // This key identifies the plugin itself. It is separate from SNOWFLAKE_KEY, which identifies
    // the database API it provides.
    return KEY;
  }

  @Override
  protected Map.Entry<String, IExternalDatabaseApiFactory> getApiFactory() {
    // The cast gives the constructor reference a target type inside Map.entry. The key is the
    // shared SNOWFLAKE_KEY constant, so it always matches what the API reports from getKey.
    return Map.entry(
        SnowflakeDatabaseApi.SNOWFLAKE_KEY,
        (IExternalDatabaseApiFactory) SnowflakeDatabaseApi::new);
  }

  @Override
  public String getName() {
    return NAME;
  }
}
