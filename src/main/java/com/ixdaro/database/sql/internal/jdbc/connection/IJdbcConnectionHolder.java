package com.ixdaro.database.sql.internal.jdbc.connection;

import java.sql.Connection;

/**
 * Holds the connection on which the statements of one query run.
 */
public interface IJdbcConnectionHolder extends AutoCloseable {

  /** @return the held connection, opened on the first call */
  Connection getOrOpenConnection();

  /** Called before a statement runs on the connection. */
  void beginStatementExecution();

  /** Called once the statement has run. */
  void endStatementExecution();

  /** Gives the connection back. */
  @Override
  void close();
}
