package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.api.IDatabaseSettings;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.jdbc.api.GenericJdbcDatabaseSettings;
import com.ixdaro.database.sql.api.IDatabaseTimeTravelSettings;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.ASqlVersionAccessorFactory;
import com.ixdaro.database.sql.internal.jdbc.connection.AJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.connection.GenericJdbcConfiguration;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.Properties;

/** The local PostgreSQL of the tests and a small table of trades in its own schema. */
public final class PgTestTables {

  public static final String URL = "jdbc:postgresql://127.0.0.1:5432/postgres?user=postgres";
  public static final String DRIVER = "org.postgresql.Driver";
  public static final String SCHEMA = "sql_area_test";

  private PgTestTables() {}

  /** Runs statements on the test database. */
  public static void execute(final String... statements) throws SQLException {
    try (Connection c = DriverManager.getConnection(URL);
        Statement s = c.createStatement()) {
      for (final String statement : statements) {
        s.execute(statement);
      }
    }
  }

  /** (Re)creates the table {@code trade}: 4 rows of strings, ints, doubles, dates, timestamps, nulls. */
  public static void createTrades() throws SQLException {
    execute(
        "CREATE SCHEMA IF NOT EXISTS " + SCHEMA,
        "DROP TABLE IF EXISTS " + SCHEMA + ".trade",
        "CREATE TABLE " + SCHEMA + ".trade (id INT PRIMARY KEY, desk VARCHAR(20) NOT NULL, qty INT,"
            + " price DOUBLE PRECISION, day DATE, ts TIMESTAMP, ver BIGINT NOT NULL)",
        "INSERT INTO " + SCHEMA + ".trade VALUES"
            + " (1, 'A', 10, 1.5, DATE '2024-01-02', TIMESTAMP '2024-01-02 10:00:00', 1),"
            + " (2, 'A', 20, 2.5, DATE '2024-01-03', TIMESTAMP '2024-01-03 11:00:00', 1),"
            + " (3, 'B', NULL, 4.0, NULL, NULL, 2),"
            + " (4, 'B', 5, NULL, DATE '2024-01-05', TIMESTAMP '2024-01-05 12:30:00', 3)");
  }

  /** @return a configuration of the test database with that dialect */
  public static GenericJdbcConfiguration configuration(final ISqlDialect dialect) {
    return GenericJdbcConfiguration.from(URL, new Properties(), dialect, 2, null, Duration.ofSeconds(30));
  }

  /** @return the versions of the table {@code trade}, as the configuration's discoverer describes it */
  public static ISqlVersionAccessor<JdbcDataVersion> tradeVersions(final GenericJdbcConfiguration config) {
    return versions(config, GenericJdbcDatabaseSettings.defaults(), InternalSchemaDescription.builder()
        .table(new JdbcDiscoverer(config, DiscovererSettings.defaults()).fromTableId(new SqlTableId(null, SCHEMA, "trade")))
        .build());
  }

  /**
   * @return the versions of a database of that schema, built as {@link JdbcDatabase}'s constructor builds them
   *     before its DirectQuery licence check, which no licence passes here
   */
  public static ISqlVersionAccessor<JdbcDataVersion> versions(
      final AJdbcConfiguration<?> config, final IDatabaseSettings settings, final InternalSchemaDescription schema) {
    return versions(config, settings, schema, new JdbcDatabase.DefaultVersionAccessorFactory(
        CreationContext.builder().build(), new JdbcDatabase.DefaultVersionFactory<>(
            config, settings, JdbcDatabase.DefaultEmulatedTimeTravelServiceFactory.from(config, settings))));
  }

  /** @return the same, with that version accessor factory (a connector's own) */
  public static ISqlVersionAccessor<JdbcDataVersion> versions(final AJdbcConfiguration<?> config,
      final IDatabaseSettings settings, final InternalSchemaDescription schema,
      final ASqlVersionAccessorFactory<JdbcDataVersion> factory) {
    return factory.create(new SqlDataSchema(DatabaseId.create("JDBC"), schema, config.getDialect(),
        settings instanceof IDatabaseTimeTravelSettings timeTravel ? timeTravel.emulatedTimeTravelDescription() : null));
  }
}
