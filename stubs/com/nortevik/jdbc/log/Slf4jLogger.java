package com.nortevik.jdbc.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** STAND-IN for the Databricks JDBC driver (see {@code com.nortevik.client.jdbc.DataSource}): logs through SLF4J. */
public final class Slf4jLogger implements JdbcLogger {

  private final Logger logger;

  Slf4jLogger(String name) {
    this.logger = LoggerFactory.getLogger(name);
  }

  @Override
  public void info(String message) {
    logger.info(message);
  }
}
