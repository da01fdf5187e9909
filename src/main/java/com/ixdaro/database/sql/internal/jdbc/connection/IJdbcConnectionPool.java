package com.ixdaro.database.sql.internal.jdbc.connection;

import java.sql.Connection;

/**
 * A pool of JDBC connections.
 */
public interface IJdbcConnectionPool extends AutoCloseable {

  /** @return a connection of the pool; closing it gives it back */
  Connection openConnection();

  @Override
  void close();
}
