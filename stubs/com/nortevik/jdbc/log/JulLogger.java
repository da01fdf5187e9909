package com.nortevik.jdbc.log;

/** STAND-IN for the Databricks JDBC driver (see {@code com.nortevik.client.jdbc.DataSource}): the logger chosen for java.util.logging. */
public final class JulLogger implements JdbcLogger {}
