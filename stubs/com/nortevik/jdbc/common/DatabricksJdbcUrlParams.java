package com.nortevik.jdbc.common;

/** STAND-IN for the Databricks JDBC driver (see {@code com.nortevik.client.jdbc.DataSource}): the URL parameters the connector names. */
public enum DatabricksJdbcUrlParams {
  CONN_CATALOG("conncatalog"),
  CONN_SCHEMA("connschema"),
  PWD("pwd"),
  HTTP_PATH("httppath"),
  ENABLE_COMPLEX_DATATYPE_SUPPORT("EnableComplexDatatypeSupport");

  private final String paramName;

  DatabricksJdbcUrlParams(String paramName) {
    this.paramName = paramName;
  }

  public String getParamName() {
    return paramName;
  }
}
