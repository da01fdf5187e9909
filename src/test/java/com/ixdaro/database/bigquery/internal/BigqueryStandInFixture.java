/*
 * Sets up a BigQuery test environment over a local MariaDB database. The constructor fills the
 * Registry, recreates the trade table over JDBC, starts BigqueryServiceStandIn on the same JDBC
 * URL, publishes its storage endpoint as a system property and builds a credential-free BigQuery
 * client on its REST host. versions() discovers a table through that configuration, gives it the
 * key id and builds the version accessor through BigqueryDatabase's factories. rows() drains a
 * cursor into lists. The storage endpoint property is JVM-wide, so every fixture open at the same
 * time shares it, and close() clears it.
 */
package com.ixdaro.database.bigquery.internal;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.bigquery.api.BigqueryDatabaseSettings;
import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.bigquery.private_.query.BigqueryQueryUtil;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.tech.aggregation.private_.contributions.AggregationRegistryContributor;
import com.ixdaro.tech.chunks.private_.contributions.ChunksRegistryContributor;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.records.api.ICursor;
import com.google.cloud.NoCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.TableId;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.bigquery.BigqueryServiceStandIn;

/**
 * The BigQuery stand-in service over the local MariaDB, with a dataset {@code bq_test} holding a
 * table {@code trade}, and the connector's configuration on it: a {@link BigQuery} built as
 * {@code BigqueryManager} builds it (host from the seam, no credentials needed by the stand-in).
 */
final class BigqueryStandInFixture implements AutoCloseable {

  /**
   * The URL names no database, so each statement qualifies its table with the DATASET name, which
   * MariaDB reads as a database.
   */
  static final String JDBC = "jdbc:mariadb://127.0.0.1:3306/?user=dq&password=dq";
  static final String PROJECT = "standin";
  /**
   * PROJECT and DATASET together locate the table in the TableId that versions() discovers.
   * DATASET is also the MariaDB database that holds that table.
   */
  static final String DATASET = "bq_test";

  final BigqueryServiceStandIn service;
  final BigqueryConfiguration config;

  BigqueryStandInFixture() throws Exception {
    // Fills the Registry with the aggregation and chunk contributions before any connector object
    // is built.
    Registry.initialize(List.of(new AggregationRegistryContributor(), new ChunksRegistryContributor()));
    // Drops and recreates trade on each construction, so every fixture starts from the same four
    // rows. Desks A and B hold two rows each, and row 4 has a NULL qty.
    execute("CREATE DATABASE IF NOT EXISTS " + DATASET,
        "DROP TABLE IF EXISTS " + DATASET + ".trade",
        "CREATE TABLE " + DATASET + ".trade (id INT NOT NULL PRIMARY KEY, desk VARCHAR(8) NOT NULL,"
            + " qty BIGINT NULL, price DOUBLE NOT NULL)",
        "INSERT INTO " + DATASET + ".trade VALUES (1, 'A', 10, 1.5), (2, 'A', 20, 2.5), (3, 'B', 5, 4.0),"
            + " (4, 'B', NULL, 0.5)");
    service = new BigqueryServiceStandIn(0, 0, JDBC);
    // Publishes the service's storage endpoint under BigqueryQueryUtil's property name. close()
    // clears it again.
    System.setProperty(BigqueryQueryUtil.STORAGE_ENDPOINT_PROPERTY, service.getStorageEndpoint());
    // NoCredentials lets the client talk to the service's REST host without any sign-in, under
    // project PROJECT.
    final BigQuery bigquery = BigQueryOptions.newBuilder().setCredentials(NoCredentials.getInstance())
        .setProjectId(PROJECT).setHost(service.getRestHost()).build().getService();
    config = new BigqueryConfiguration(bigquery, Duration.ofMinutes(1), false);
  }

  /**
   * Opens a fresh connection on each call and runs the statements in order on one Statement. Both
   * are closed when the block ends. A failing statement throws, and the statements after it are
   * not run.
   */
  static void execute(final String... statements) throws Exception {
    try (Connection c = DriverManager.getConnection(JDBC); Statement s = c.createStatement()) {
      for (final String sql : statements) {
        s.execute(sql);
      }
    }
  }

  /** @return the versions of a database of one table (key {@code id}), built as BigqueryDatabase builds them */
  ISqlVersionAccessor<BigqueryDataVersion> versions(
      final String tableName, final BigqueryDatabaseSettings settings) {
    // Uses the default discoverer settings.
    return versions(tableName, settings, DiscovererSettings.defaults());
  }

  /** @return the same, the table discovered with those settings */
  @SuppressWarnings({"unchecked", "rawtypes"})
  ISqlVersionAccessor<BigqueryDataVersion> versions(final String tableName,
      final BigqueryDatabaseSettings settings, final DiscovererSettings discovererSettings) {
    // Discovers the table's fields through the configuration, addressing it by PROJECT, DATASET
    // and the given table name.
    final var table = BigqueryDiscoverer.fromTableId(
        config, discovererSettings, TableId.of(PROJECT, DATASET, tableName));
    // Sets the key to id whatever discovery reported, so the built schema always has that one key
    // field.
    final InternalSchemaDescription schema = InternalSchemaDescription.builder()
        .table(table.toBuilder().keyFields(List.of("id")).build()).build();
    // The time-travel factory is cast to the raw ISqlTimeTravelServiceFactory type, which is why
    // unchecked and rawtypes warnings are suppressed. The schema takes its dialect from the
    // configuration and its emulated time travel from the settings.
    return new BigqueryDatabase.DefaultVersionAccessorFactory(CreationContext.builder().build(),
            new BigqueryDatabase.DefaultVersionFactory(config, settings,
                (com.ixdaro.database.sql.internal.version.impl.ISqlTimeTravelServiceFactory)
                    BigqueryDatabase.getDefaultTimeTravelServiceFactory(config, settings)))
        .create(new SqlDataSchema(DatabaseId.create("BigQuery-test"), schema,
            config.getDialect(), settings.emulatedTimeTravelDescription()));
  }

  /**
   * Reads every record in cursor order, one list per record, then closes the cursor. An empty
   * cursor gives an empty list.
   */
  static List<List<Object>> rows(final ICursor cursor) {
    final List<List<Object>> rows = new ArrayList<>();
    while (cursor.next()) {
      rows.add(cursor.getRecord().toList());
    }
    cursor.close();
    return rows;
  }

  @Override
  public void close() {
    // Clears the endpoint property before closing the service.
    System.clearProperty(BigqueryQueryUtil.STORAGE_ENDPOINT_PROPERTY);
    service.close();
  }
}
