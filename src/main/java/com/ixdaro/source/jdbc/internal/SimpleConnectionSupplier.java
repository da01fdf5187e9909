package com.ixdaro.source.jdbc.internal;

import com.ixdaro.source.jdbc.api.IConnectionSupplier;
import com.ixdaro.source.jdbc.api.IJdbcSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * A simple implementation of connection supplier that requires the username and password in order
 * to make the connection.
 */
@ToString
@RequiredArgsConstructor
public class SimpleConnectionSupplier implements IConnectionSupplier {

  private final String url;
  private final String username;
  @ToString.Exclude
  private final String password;
  @ToString.Exclude
  private final String driverClass;

  @Override
  public Connection createConnection() throws SQLException {
    // Resolves the driver class before DriverManager looks up a driver for the url. Every call
    // opens a new connection, which the caller then owns and must close.
    IJdbcSource.loadJdbcDriver(driverClass);
    return DriverManager.getConnection(url, username, password);
  }
}
