package com.ixdaro.database.sql.internal.jdbc.connection;

import com.ixdaro.database.sql.internal.jdbc.query.IJdbcFlavor;
import com.ixdaro.database.sql.internal.query.ISqlDialect;

import java.sql.Connection;
import java.time.Duration;

/**
 * Configuration of an external database reached through JDBC.
 */
public interface IJdbcConfiguration extends AutoCloseable {

  /** @return the dialect of the database */
  ISqlDialect getDialect();

  /** @return the flavor used to write and read the queries */
  IJdbcFlavor getSqlFlavor();

  /** @return the longest time a query may run */
  Duration getMaxQueryTimeout();

  /** @return a new connection for the queries */
  Connection openConnection();

  /** @return a holder of a connection for the queries */
  IJdbcConnectionHolder getConnectionHolder();

  /** @return a new connection for the feeding queries */
  Connection openFeedingConnection();

  /** @return a holder of a connection for the feeding queries */
  IJdbcConnectionHolder getFeedingConnectionHolder();

  @Override
  void close();
}
