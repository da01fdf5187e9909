/*
 * Registers the Redshift direct-query plugin, which has a fixed key and display name. Through
 * getApiFactory it ties the "REDSHIFT" database key to a factory that builds a RedshiftDatabaseApi
 * from the given DataManager.
 */
package com.ixdaro.vallarel.directquery.redshift.internal;

import com.ixdaro.vallarel.application.internal.directquery.IExternalDatabaseApiFactory;
import com.ixdaro.vallarel.application.private_.directquery.plugin.DirectQueryPlugin;
import com.ixdaro.vallarel.directquery.redshift.private_.RedshiftDatabaseApi;

import java.util.Map;

public class RedshiftPlugin extends DirectQueryPlugin {

  private static final String NAME = "DirectQuery Redshift";
  private static final String KEY = "directquery-redshift";

  @Override
  public String key() {
    return KEY;
  }

  @Override
  protected Map.Entry<String, IExternalDatabaseApiFactory> getApiFactory() {
    // The constructor reference serves as the factory, so each call yields a new
    // RedshiftDatabaseApi.
    return Map.entry(RedshiftDatabaseApi.REDSHIFT_KEY, RedshiftDatabaseApi::new);
  }

  @Override
  public String getName() {
    return NAME;
  }
}
