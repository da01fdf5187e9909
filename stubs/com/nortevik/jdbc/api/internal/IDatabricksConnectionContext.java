package com.nortevik.jdbc.api.internal;

/** STAND-IN for the Databricks JDBC driver (see {@code com.nortevik.client.jdbc.DataSource}): what a connection string says. */
public interface IDatabricksConnectionContext {

  /** @return the host, with its port when the connection string gives one */
  String getHost();

  String getHttpPath();

  String getCatalog();

  String getSchema();

  /** @return the access token (the {@code PWD} parameter) */
  String getToken();
}
