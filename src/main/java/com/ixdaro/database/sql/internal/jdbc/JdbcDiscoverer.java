/*
 * Builds descriptions of database tables from the JDBC driver's metadata. listTables opens its own
 * connection and reads every table and view in all catalogs and schemas. fromTableId opens another
 * connection and reads one table's columns and then its primary keys. It then runs each column
 * through the flavor's type matcher and returns an InternalTableDescription. Any SQLException is
 * wrapped in an IxdaRoRuntimeException, and try-with-resources closes each connection and result
 * set before the method returns or throws.
 */
package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.query.IJdbcFlavor;
import com.ixdaro.database.sql.internal.jdbc.query.IJdbcTypeMatcher;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.schema.descriptions.AInternalFieldDescription;
import com.ixdaro.database.sql.internal.schema.descriptions.DescriptionVectorizer;
import com.ixdaro.database.sql.internal.schema.descriptions.ExternalTableDescription;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalFieldDescription;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalTableDescription;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Discovers the tables of a JDBC database from the driver's metadata.
 */
public class JdbcDiscoverer implements IInternalDiscoverer {

  /**
   * The table types passed to getTables, so listTables leaves out every other type the driver
   * reports.
   */
  private static final String[] TABLE_TYPES = {"TABLE", "VIEW"};

  private final IJdbcConfiguration config;
  private final DiscovererSettings discovererSettings;

  public JdbcDiscoverer(final IJdbcConfiguration config, final DiscovererSettings discovererSettings) {
    this.config = config;
    this.discovererSettings = discovererSettings;
  }

  /** @return the tables and views of the database */
  public static List<SqlTableId> listTables(final IJdbcConfiguration config) {
    final List<SqlTableId> tables = new ArrayList<>();
    // A null catalog and a null schema put no filter on either, and "%" matches every table name.
    try (Connection connection = config.openConnection();
        ResultSet result = connection.getMetaData().getTables(null, null, "%", TABLE_TYPES)) {
      while (result.next()) {
        tables.add(
            new SqlTableId(
                result.getString("TABLE_CAT"),
                result.getString("TABLE_SCHEM"),
                result.getString("TABLE_NAME")));
      }
    } catch (final SQLException e) {
      throw new IxdaRoRuntimeException("Failed to list the tables of the database", e);
    }
    return tables;
  }

  /** @return the description of the column of that (1-based) index of a query result */
  public static ExternalFieldDescriptor resolveFieldDescFromQueryMetadata(
      final ResultSetMetaData metaData, final int jdbcIndex) {
    // The index is passed through unchanged, so callers must give JDBC's 1-based position: the
    // first column is 1.
    return ExternalFieldDescriptor.fromQueryMetadata(metaData, jdbcIndex);
  }

  @Override
  public InternalTableDescription fromTableId(final SqlTableId tableId) {
    final IJdbcFlavor flavor = config.getSqlFlavor();
    final ISqlDialect dialect = flavor.sqlDialect();
    final IJdbcTypeMatcher typeMatcher = flavor.jdbcTypeMatcher();
    final List<AInternalFieldDescription> fields = new ArrayList<>();
    final List<String> keyFields = new ArrayList<>();
    try (Connection connection = config.openConnection()) {
      final DatabaseMetaData metaData = connection.getMetaData();
      final List<ExternalFieldDescriptor> descriptors = new ArrayList<>();
      final List<String> names = new ArrayList<>();
      // getColumns treats the schema and table arguments as LIKE patterns, so the dialect escapes
      // them; otherwise a name containing "_" could match other tables. The catalog is passed as
      // is, and a null schema stays null so it does not narrow the search.
      try (ResultSet columns =
          metaData.getColumns(
              tableId.getCatalogName(),
              tableId.getSchemaName() == null ? null : dialect.identifierAsPattern(tableId.getSchemaName()),
              dialect.identifierAsPattern(tableId.getTableName()),
              "%")) {
        // names and descriptors are filled in step, so entry i of one always describes the same
        // column as entry i of the other; the building loop below relies on this.
        while (columns.next()) {
          names.add(columns.getString("COLUMN_NAME"));
          // Only columnNoNulls makes a column non-nullable, so columnNullableUnknown counts as
          // nullable. getInt returns 0 when COLUMN_SIZE or DECIMAL_DIGITS is SQL NULL.
          descriptors.add(
              new ExternalFieldDescriptor(
                  toJdbcType(columns.getInt("DATA_TYPE")),
                  columns.getString("TYPE_NAME"),
                  columns.getInt("COLUMN_SIZE"),
                  columns.getInt("DECIMAL_DIGITS"),
                  columns.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
        }
      }
      // getColumns returns no rows for an unknown table rather than failing, so an empty result is
      // the only sign that the table is missing. This exception is not an SQLException, so the
      // catch below lets it through.
      if (names.isEmpty()) {
        throw new IllegalArgumentException("Table " + tableId + " does not exist.");
      }
      // The flavor decides whether getPrimaryKeys receives escaped pattern names or the plain
      // names.
      final boolean usePattern = flavor.usePatternToDiscoverKeyFields();
      // The TreeMap orders key columns by KEY_SEQ rather than by row order. For example, rows (2,
      // "b") and (1, "a") give the keys ["a", "b"]. If two rows share a KEY_SEQ, the one read last
      // wins.
      final TreeMap<Integer, String> keysBySequence = new TreeMap<>();
      try (ResultSet keys =
          metaData.getPrimaryKeys(
              tableId.getCatalogName(),
              usePattern && tableId.getSchemaName() != null
                  ? dialect.identifierAsPattern(tableId.getSchemaName())
                  : tableId.getSchemaName(),
              usePattern ? dialect.identifierAsPattern(tableId.getTableName()) : tableId.getTableName())) {
        while (keys.next()) {
          keysBySequence.put(keys.getInt("KEY_SEQ"), keys.getString("COLUMN_NAME"));
        }
      }
      keyFields.addAll(keysBySequence.values());
      // Each field uses the column name as both its local and its external name. Its type comes
      // from the matcher, which also receives the configuration, the table id and the column name.
      for (int i = 0; i < names.size(); i++) {
        final ExternalFieldDescriptor descriptor = descriptors.get(i);
        fields.add(
            InternalFieldDescription.builder()
                .localName(names.get(i))
                .externalFieldName(names.get(i))
                .isExternalFieldNullable(descriptor.isNullable())
                .type(typeMatcher.matchType(descriptor, config, tableId, names.get(i)))
                .build());
      }
      // Runs after all fields are built and before the description is assembled, so vectorization
      // enabled in the settings applies to the final field list.
      DescriptionVectorizer.autoVectorizeFieldsIfEnabled(fields, discovererSettings);
    } catch (final SQLException e) {
      throw new IxdaRoRuntimeException("Failed to discover table " + tableId, e);
    }
    // The local name is the bare table name; the catalog and schema are kept only in the external
    // description.
    return InternalTableDescription.builder()
        .localName(tableId.getTableName())
        .externalTableDescription(ExternalTableDescription.fromTableId(tableId))
        .fields(fields)
        .keyFields(keyFields)
        .build();
  }

  /**
   * JDBCType.valueOf throws for type codes outside the enum, such as vendor-specific codes; these
   * become OTHER instead of stopping the discovery.
   */
  private static JDBCType toJdbcType(final int type) {
    try {
      return JDBCType.valueOf(type);
    } catch (final IllegalArgumentException e) {
      return JDBCType.OTHER;
    }
  }
}
