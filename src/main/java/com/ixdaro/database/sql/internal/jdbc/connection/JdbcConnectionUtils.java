package com.ixdaro.database.sql.internal.jdbc.connection;

import java.util.Properties;

/**
 * Checks and completes the JDBC properties of a connection.
 */
public final class JdbcConnectionUtils {

  /** Application name given to the database when the user sets none. */
  public static final String APPLICATION_NAME = "ixdaro";

  private JdbcConnectionUtils() {}

  /**
   * @throws IllegalArgumentException if the properties hold the key the user may not set
   */
  public static void checkJdbcProperties(final Properties properties, final String forbiddenKey) {
    if (properties.containsKey(forbiddenKey)) {
      throw new IllegalArgumentException(
          "The JDBC properties should not contain the property " + forbiddenKey);
    }
  }

  /** Sets the application name under that key unless it is already set. */
  public static void addIxdaroApplicationIfNecessary(
      final Properties properties, final String applicationKey) {
    if (!properties.containsKey(applicationKey)) {
      properties.setProperty(applicationKey, APPLICATION_NAME);
    }
  }
}
