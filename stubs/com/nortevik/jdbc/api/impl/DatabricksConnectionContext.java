package com.nortevik.jdbc.api.impl;

import com.nortevik.jdbc.api.internal.IDatabricksConnectionContext;
import com.nortevik.jdbc.common.DatabricksJdbcUrlParams;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * STAND-IN for the Databricks JDBC driver (see {@code com.nortevik.client.jdbc.DataSource}): a parsed
 * connection string {@code jdbc:databricks://HOST[:PORT][/path];key=value;...}.
 */
public final class DatabricksConnectionContext implements IDatabricksConnectionContext {

  private final String host;
  private final Map<String, String> parameters;

  DatabricksConnectionContext(String host, Map<String, String> parameters) {
    this.host = host;
    this.parameters = parameters;
  }

  /**
   * Reads {@code key=value} pairs separated by {@code ;}, keys lower-cased; the properties are added
   * after the pairs and win over them.
   */
  public static Map<String, String> buildPropertiesMap(String parameters, Properties properties) {
    final Map<String, String> map = new LinkedHashMap<>();
    for (String pair : parameters.split(";")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        map.put(pair.substring(0, eq).trim().toLowerCase(Locale.ROOT), pair.substring(eq + 1).trim());
      }
    }
    properties.forEach((k, v) -> map.put(k.toString().toLowerCase(Locale.ROOT), v.toString()));
    return map;
  }

  @Override
  public String getHost() {
    return host;
  }

  @Override
  public String getHttpPath() {
    return parameters.get(DatabricksJdbcUrlParams.HTTP_PATH.getParamName());
  }

  @Override
  public String getCatalog() {
    return parameters.get(DatabricksJdbcUrlParams.CONN_CATALOG.getParamName());
  }

  @Override
  public String getSchema() {
    return parameters.get(DatabricksJdbcUrlParams.CONN_SCHEMA.getParamName());
  }

  @Override
  public String getToken() {
    return parameters.get(DatabricksJdbcUrlParams.PWD.getParamName());
  }
}
