package com.ixdaro.database.clickhouse.internal;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.clickhouse.api.ClickhouseDatabaseSettings;
import com.ixdaro.database.clickhouse.api.ClickhousePropertiesV2;
import com.ixdaro.database.clickhouse.private_.version.ClickhouseDataVersion;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.tech.aggregation.private_.contributions.AggregationRegistryContributor;
import com.ixdaro.tech.chunks.private_.contributions.ChunksRegistryContributor;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.records.api.ICursor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.clickhouse.ClickhouseServerStandIn;

/**
 * The ClickHouse stand-in server with a table {@code trade}, and the connector's configuration on it
 * (built as {@code ClickhouseManager} builds it, from a URL).
 */
final class ClickhouseStandInFixture implements AutoCloseable {

  final ClickhouseServerStandIn server;
  final ClickhouseConfiguration config;

  ClickhouseStandInFixture() throws Exception {
    // The pool factory of the query threads and the aggregation functions.
    Registry.initialize(List.of(new ChunksRegistryContributor(), new AggregationRegistryContributor()));
    server = new ClickhouseServerStandIn(0);
    config = ClickhouseConfiguration.from(
        ClickhousePropertiesV2.from(url(server.getPort())), Duration.ofMinutes(1));
    execute("CREATE TABLE trade (id Int32, desk String, qty Nullable(Int64), price Float64, ver Int64)"
        + " ENGINE = MergeTree() ORDER BY id");
    execute("INSERT INTO trade VALUES (1, 'A', 10, 1.5, 1), (2, 'A', 20, 2.5, 1), (3, 'B', 5, 4.0, 2),"
        + " (4, 'B', NULL, 0.5, 3)");
  }

  /** @return the URL of the stand-in: uncompressed answers, as the stand-in sends them */
  static String url(final int port) {
    return "http://127.0.0.1:" + port + "/default?user=default&COMPRESS_SERVER_RESPONSE=false";
  }

  void execute(final String sql) throws Exception {
    config.getClient().query(sql).get().close();
  }

  /**
   * @return the versions of a database of one table (key {@code id} if it has one), built as ClickhouseDatabase
   *     builds them
   */
  ISqlVersionAccessor<ClickhouseDataVersion> versions(
      final String tableName, final ClickhouseDatabaseSettings settings) {
    return versions(config, tableName, settings);
  }

  /** @return the versions of such a database through that configuration */
  static ISqlVersionAccessor<ClickhouseDataVersion> versions(final ClickhouseConfiguration config,
      final String tableName, final ClickhouseDatabaseSettings settings) {
    final var table = ClickhouseDiscoverer.fromTableId(
        config, DiscovererSettings.defaults(), new SqlTableId(null, "default", tableName));
    final InternalSchemaDescription schema = InternalSchemaDescription.builder()
        .table(table.getField("id") == null ? table : table.toBuilder().keyFields(List.of("id")).build())
        .build();
    return new ClickhouseDatabase.DefaultVersionAccessorFactory(CreationContext.builder().build(),
            new ClickhouseDatabase.DefaultVersionFactory(config, settings))
        .create(new SqlDataSchema(DatabaseId.create("ClickHouse-test"), schema,
            config.getDialect(), settings.emulatedTimeTravelDescription()));
  }

  static List<List<Object>> rows(final ICursor cursor) {
    final List<List<Object>> rows = new ArrayList<>();
    while (cursor.next()) {
      rows.add(cursor.getRecord().toList());
    }
    cursor.close();
    return rows;
  }

  @Override
  public void close() throws Exception {
    config.close();
    server.close();
  }
}
