/*
 * Reads table lists and table structures from a ClickHouse server through the configuration's
 * client. fromTableId first reads the table's engine from system.tables and rejects unsupported
 * MergeTree variants, then reads the table schema through the client and maps each column to a
 * field whose local name equals its column name. listTables first lists all databases, then runs
 * one query per database to list its tables by name. Every query failure is wrapped in
 * IxdaRoRuntimeException, and interrupts also restore the thread's interrupt flag.
 */
package com.ixdaro.database.clickhouse.internal;

import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.clickhouse.private_.TypeConversionUtils;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.IInternalDiscoverer;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.schema.descriptions.AInternalFieldDescription;
import com.ixdaro.database.sql.internal.schema.descriptions.ExternalTableDescription;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalFieldDescription;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalTableDescription;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.AllArgsConstructor;

/** Object able to pull the schema description from a table in the database. */
@AllArgsConstructor
public class ClickhouseDiscoverer implements IInternalDiscoverer {

  /**
   * Only these exact MergeTree-family names are accepted; other engines whose names contain
   * MergeTree are rejected.
   */
  private static final Set<String> ALLOWED_MERGE_ENGINES =
      Set.of("MergeTree", "ReplicatedMergeTree", "SharedMergeTree");

  private final ClickhouseConfiguration config;
  private final DiscovererSettings discovererSettings;

  public InternalTableDescription fromTableId(final SqlTableId tableId) {
    // Validate the table engine
    checkTableEngine(this.config, tableId);
    // Column discovery only runs once the engine check has passed.
    final List<AInternalFieldDescription> fields = collectFields(this.config, tableId);
    return InternalTableDescription.builder()
        .localName(tableId.getTableName())
        .externalTableDescription(ExternalTableDescription.fromTableId(tableId))
        .fields(fields)
        .build();
  }

  /**
   * Returns a table description from a database.
   *
   * @param config The Clickhouse configuration.
   * @param discovererSettings The discoverer settings.
   * @param tableId The table id.
   */
  public static InternalTableDescription fromTableId(
      final ClickhouseConfiguration config,
      final DiscovererSettings discovererSettings,
      final SqlTableId tableId) {
    return new ClickhouseDiscoverer(config, discovererSettings).fromTableId(tableId);
  }

  /**
   * Returns a map of database names to table identifiers.
   *
   * @param config The Clickhouse configuration.
   */
  public static Map<String, List<SqlTableId>> listTables(final ClickhouseConfiguration config) {
    final List<String> databases = listDatabases(config);

    // Runs one query per database in turn; the result map is unmodifiable and has no defined
    // order, even though the queries sort by name.
    return databases.stream()
        .collect(Collectors.toUnmodifiableMap(d -> d, d -> listTables(config, d)));
  }

  private static List<SqlTableId> listTables(
      final ClickhouseConfiguration config, final String database) {
    final var databaseParam = "database";
    final var params = Map.<String, Object>of(databaseParam, database);
    final var sql =
        """
                select t.name as TABLE_NAME from system.tables t inner join system.databases d on t.database = d.name
                where t.database = {database:String} order by t.name""";
    // The database name is passed as a named parameter filling {database:String}, and
    // try-with-resources closes the response after the rows are read.
    try (final var response = config.getClient().queryRecords(sql, params).get()) {
      // Column index 1 is the first column; the catalog part of each id is null.
      return StreamSupport.stream(response.spliterator(), false)
          .map(r -> new SqlTableId(null, database, r.getString(1)))
          .toList();
    } catch (final InterruptedException e) {
      // Restores the interrupt flag before wrapping, so callers can still see the interruption.
      Thread.currentThread().interrupt();
      throw new IxdaRoRuntimeException(
          "Interrupted during the discovery of tables for database " + database, e);
    } catch (final Exception e) {
      throw new IxdaRoRuntimeException(
          "Failed to discover tables for database " + database, e);
    }
  }

  /**
   * Returns a list of database names.
   *
   * @param config The Clickhouse configuration.
   */
  private static List<String> listDatabases(final ClickhouseConfiguration config) {
    final var sql = "select name from system.databases order by name";
    try (final var response = config.getClient().queryRecords(sql).get()) {
      return StreamSupport.stream(response.spliterator(), false).map(r -> r.getString(1)).toList();
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IxdaRoRuntimeException("Interrupted during the discovery of databases", e);
    } catch (final Exception e) {
      throw new IxdaRoRuntimeException("Failed to discover databases", e);
    }
  }

  private static void checkTableEngine(
      final ClickhouseConfiguration config, final SqlTableId tableId) {
    final String engine = getTableEngine(config, tableId);

    if (!isSupportedTableEngine(engine)) {
      // Example: an engine named ReplacingMergeTree is rejected here, while Log passes.
      throw new IllegalArgumentException(tableId + " has an engine which is not supported " + engine);
    }
  }

  private static String getTableEngine(
      final ClickhouseConfiguration config, final SqlTableId tableId) {
    final var databaseParam = "database";
    final var tableParam = "table";
    final var params =
        Map.<String, Object>of(databaseParam, tableId.getSchemaName(), tableParam, tableId.getTableName());

    final var sql =
        """
                select t.engine as TABLE_ENGINE from system.tables t inner join system.databases d on t.database = d.name
                where t.database = {database:String}  and t.name = {table:String}""";

    try (final var response = config.getClient().queryRecords(sql, params).get()) {
      // Only the first row is read. An empty result throws NoSuchElementException here, which
      // the catch reports as "Failed to find table".
      final var rows = response.iterator();
      if (!rows.hasNext()) {
        throw new NoSuchElementException("No such table");
      }
      // Only the first matching row is read.
      return rows.next().getString(1);
    } catch (final Exception e) {
      // Also wraps the IllegalArgumentException-free paths such as query and row-reading errors,
      // as well as the no-row case.
      throw new IxdaRoRuntimeException("Failed to find table " + tableId, e);
    }
  }

  private static boolean isSupportedTableEngine(final String engineName) {
    // Engines without MergeTree in their name are always accepted; for example ReplicatedMergeTree
    // passes and any other name containing MergeTree fails.
    if (engineName.contains("MergeTree")) {
      return ALLOWED_MERGE_ENGINES.contains(engineName);
    }

    return true;
  }

  private static List<AInternalFieldDescription> collectFields(
      final ClickhouseConfiguration config, final SqlTableId tableId) {
    final var fields = listAllTableFields(config, tableId);

    // A table whose schema has no columns is rejected, so a built description always has at least
    // one field.
    if (fields.isEmpty()) {
      throw new IxdaRoRuntimeException("Invalid table with no column: " + tableId);
    }

    return fields;
  }

  private static List<AInternalFieldDescription> listAllTableFields(
      ClickhouseConfiguration config, SqlTableId tableId) {
    // A new flavor is built only to obtain its dialect.
    final ISqlDialect sqlDialect = config.getSqlFlavor().sqlDialect();
    final String tableName = tableId.getTableName();
    try {
      // Only the table name is quoted through the dialect; the database name is passed as is.
      return config.getClient()
          .getTableSchema(sqlDialect.quoteIdentifier(tableName), tableId.getSchemaName())
          .getColumns()
          .stream()
          .map(
              column -> {
                final String externalName = column.getColumnName();
                // The field type is worked out from the column's ClickHouse type; a failure here
                // is also reported as a discovery failure.
                final IFieldType fieldType = TypeConversionUtils.inferFieldType(column);

                return InternalFieldDescription.builder()
                    .externalFieldName(externalName)
                    .isExternalFieldNullable(column.isNullable())
                    .localName(externalName)
                    .type(fieldType)
                    .build();
              })
          .collect(Collectors.toList());
    } catch (final Exception exception) {
      // The message names only the table, not its database.
      throw new IxdaRoRuntimeException("Failed to discover table " + tableName, exception);
    }
  }
}
