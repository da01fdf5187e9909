package com.ixdaro.database.sql.internal.jdbc.connection;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Opens its connection on first use. On close the connection is closed, or evicted from its pool
 * when a statement did not end (the connection may then be in an unknown state).
 */
public class JdbcConnectionHolder implements IJdbcConnectionHolder {

  private final Supplier<Connection> connectionOpener;
  private final Consumer<Connection> connectionEvicter;
  private Connection connection;
  private int runningStatements;

  public JdbcConnectionHolder(
      final Supplier<Connection> connectionOpener, final Consumer<Connection> connectionEvicter) {
    this.connectionOpener = connectionOpener;
    this.connectionEvicter = connectionEvicter;
  }

  @Override
  public synchronized Connection getOrOpenConnection() {
    if (connection == null) {
      connection = connectionOpener.get();
    }
    return connection;
  }

  @Override
  public synchronized void beginStatementExecution() {
    runningStatements++;
  }

  @Override
  public synchronized void endStatementExecution() {
    runningStatements--;
  }

  @Override
  public synchronized void close() {
    if (connection == null) {
      return;
    }
    final Connection toClose = connection;
    connection = null;
    if (runningStatements > 0) {
      connectionEvicter.accept(toClose);
      return;
    }
    try {
      toClose.close();
    } catch (final SQLException e) {
      throw new IxdaRoRuntimeException("Failed to close the connection", e);
    }
  }
}
