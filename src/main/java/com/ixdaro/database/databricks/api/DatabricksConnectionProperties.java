package com.ixdaro.database.databricks.api;

import java.util.Map;
import java.util.Properties;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Singular;

/**
 * The DatabricksConnectionProperties class serves as a utility for passing credentials to the
 * DatabricksAccessFactory for database connection establishment.
 *
 * <p>These properties encapsulate essential connection details, such as the connection string,
 * authentication credentials, and JDBC properties.
 *
 * <p>It is recommended to use this utility object when configuring connection properties for
 * Databricks database access.
 */
@Getter
public final class DatabricksConnectionProperties {

  /** The parameter name used to set the password in JDBC connection properties. */
  public static final String PASSWORD_PROPERTY_KEY = "PWD";

  /**
   * The connectionString represents the database connection string used to establish a connection.
   */
  private final String connectionString;

  /**
   * The jdbcProperties encapsulate additional properties and settings for JDBC connections. It is
   * used to configure the JDBC connection.
   */
  private final Properties jdbcProperties;

  /**
   * A distinct connection configured for extended queries. When set it should be a thenicorn server
   * advertised in Metadata table using:
   *
   * <pre>
   *   CREATE VIEW MetadataTableName(`Feature`, `Value`) AS
   *     SELECT 'HeavyLoadConnectionString', 'jdbc:databricks://myUrl&locations=https://heavyload.example/'
   * </pre>
   */
  private final String feedingConnectionString;

  /** Databricks has no pool option: the pool keeps HikariCP's default size. */
  private final int connectionPoolSize = 10;

  /** Connection timeout of the pool in ms; {@code null} = HikariCP's default. */
  private final Long connectionPoolTimeout = null;

  @Builder
  private DatabricksConnectionProperties(
      @NonNull String connectionString,
      String feedingConnectionString,
      @Singular Map<String, String> additionalOptions) {
    this.connectionString = connectionString;
    // A fresh Properties is filled per instance, so later changes to the caller's map are not
    // seen. Properties rejects null keys and values, so a null option entry fails here.
    this.jdbcProperties = new Properties();
    // The guard turns a missing map into an empty property set.
    if (additionalOptions != null) {
      additionalOptions.forEach(this.jdbcProperties::setProperty);
    }
    // May stay null, meaning no distinct heavy-load connection is configured.
    this.feedingConnectionString = feedingConnectionString;
  }

  /**
   * This class serves as a utility for configuring and managing Databricks credentials. It is
   * designed to facilitate connection attempts and is recommended for users who need a centralized
   * way to store and retrieve authentication information for database access.
   */
  public static class DatabricksConnectionPropertiesBuilder {
  }
}
