package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The result set of a statement; closing it closes the statement, ends the statement on the
 * connection holder and gives its connection back.
 */
public class ResultSetHolder implements AutoCloseable {

  private final Statement statement;
  private final ResultSet resultSet;
  private final IJdbcConnectionHolder connectionHolder;
  private boolean closed;

  public ResultSetHolder(
      final Statement statement,
      final ResultSet resultSet,
      final IJdbcConnectionHolder connectionHolder) {
    this.statement = statement;
    this.resultSet = resultSet;
    this.connectionHolder = connectionHolder;
  }

  public ResultSet getResultSet() {
    return resultSet;
  }

  /** Closes the result set unless it already is. */
  public synchronized void closeIfNotClosed() {
    if (closed) {
      return;
    }
    closed = true;
    try {
      resultSet.close();
      statement.close();
    } catch (final SQLException e) {
      throw new IxdaRoRuntimeException("Failed to close the result set", e);
    } finally {
      connectionHolder.endStatementExecution();
      connectionHolder.close();
    }
  }

  @Override
  public void close() {
    closeIfNotClosed();
  }
}
