/*
 * Registers the Clickhouse DirectQuery plugin. It exposes a fixed key and display name, and gives
 * the parent class one map entry that pairs the CLICKHOUSE database key with a factory for
 * ClickhouseDatabaseApi.
 */
package com.ixdaro.vallarel.directquery.clickhouse.internal;

import com.ixdaro.vallarel.application.internal.directquery.IExternalDatabaseApiFactory;
import com.ixdaro.vallarel.application.private_.directquery.plugin.DirectQueryPlugin;
import com.ixdaro.vallarel.directquery.clickhouse.private_.ClickhouseDatabaseApi;

import java.util.Map;

/**
 * Clickhouse DirectQuery Plugin.
 *
 */
public class ClickhousePlugin extends DirectQueryPlugin {

  /** Plugin key. */
  private static final String KEY = "directquery-clickhouse";

  private static final String NAME = "DirectQuery Clickhouse";

  @Override
  public String key() {
    return KEY;
  }

  @Override
  protected Map.Entry<String, IExternalDatabaseApiFactory> getApiFactory() {
    // The entry's key is the same string ClickhouseDatabaseApi.getKey returns, and the constructor
    // reference serves as the factory, creating a new API object on each call.
    return Map.entry(ClickhouseDatabaseApi.CLICKHOUSE_KEY, ClickhouseDatabaseApi::new);
  }

  @Override
  public String getName() {
    return NAME;
  }
}
