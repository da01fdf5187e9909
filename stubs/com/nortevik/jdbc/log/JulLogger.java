package com.nortevik.jdbc.log;

import java.util.logging.Logger;

/** STAND-IN for the Databricks JDBC driver (see {@code com.nortevik.client.jdbc.DataSource}): logs through java.util.logging. */
public final class JulLogger implements JdbcLogger {

  private final Logger logger;

  JulLogger(String name) {
    this.logger = Logger.getLogger(name);
  }

  @Override
  public void info(String message) {
    logger.info(message);
  }
}
