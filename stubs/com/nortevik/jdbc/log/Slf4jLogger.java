package com.nortevik.jdbc.log;

/** STAND-IN for the Databricks JDBC driver (see {@code com.nortevik.client.jdbc.DataSource}): the logger chosen for SLF4J. */
public final class Slf4jLogger implements JdbcLogger {}
