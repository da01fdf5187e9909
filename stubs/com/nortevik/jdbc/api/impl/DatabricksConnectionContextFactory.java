package com.nortevik.jdbc.api.impl;

import com.nortevik.jdbc.api.internal.IDatabricksConnectionContext;
import com.nortevik.jdbc.exception.DatabricksSQLException;

import java.util.Properties;

/** STAND-IN for the Databricks JDBC driver (see {@code com.nortevik.client.jdbc.DataSource}): parses connection strings. */
public final class DatabricksConnectionContextFactory {

  static final String PREFIX = "jdbc:databricks://";

  private DatabricksConnectionContextFactory() {}

  public static IDatabricksConnectionContext create(String url, Properties properties) throws DatabricksSQLException {
    if (url == null || !url.startsWith(PREFIX)) {
      throw new DatabricksSQLException("Invalid Databricks connection string: " + url);
    }
    final String rest = url.substring(PREFIX.length());
    final int semicolon = rest.indexOf(';');
    final String authority = (semicolon < 0 ? rest : rest.substring(0, semicolon)).split("/", 2)[0];
    if (authority.isEmpty()) {
      throw new DatabricksSQLException("Invalid Databricks connection string, no host: " + url);
    }
    return new DatabricksConnectionContext(authority,
        DatabricksConnectionContext.buildPropertiesMap(semicolon < 0 ? "" : rest.substring(semicolon + 1), properties));
  }
}
