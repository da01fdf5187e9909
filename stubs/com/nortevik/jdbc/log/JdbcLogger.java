package com.nortevik.jdbc.log;

/** STAND-IN for the Databricks JDBC driver (see {@code com.nortevik.client.jdbc.DataSource}): a driver logger. */
public interface JdbcLogger {}
