package com.ixdaro.source.jdbc.api;

import java.sql.Connection;
import java.sql.SQLException;

/** Opens the JDBC connections of a source. */
@FunctionalInterface
public interface IConnectionSupplier {

  /**
   * @return a new connection, closed by the caller
   * @throws SQLException if the connection cannot be opened
   */
  Connection createConnection() throws SQLException;
}
