/*
 * Identifies an external table by its catalog, schema and table name plus the qualified name its
 * dialect writes. of is the only way to build one, and equality covers all four fields, so
 * instances serve as map keys for per-table versions and timestamps.
 */
package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.query.ISqlDialect;

import jakarta.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * An external table and its fully qualified name in the SQL of its database.
 */
@Getter
@EqualsAndHashCode
@ToString
public final class NamedExternalTable {

  @Nullable private final String catalogName;
  @Nullable private final String schemaName;
  private final String tableName;

  /** The quoted, fully qualified name of the table. */
  private final String fqName;

  private NamedExternalTable(
      @Nullable final String catalogName,
      @Nullable final String schemaName,
      final String tableName,
      final String fqName) {
    this.catalogName = catalogName;
    this.schemaName = schemaName;
    this.tableName = tableName;
    this.fqName = fqName;
  }

  public static NamedExternalTable of(final SqlTableId tableId, final ISqlDialect dialect) {
    // Catalog and schema are null when the table id has none.
    return new NamedExternalTable(
        tableId.getCatalogName(),
        tableId.getSchemaName(),
        tableId.getTableName(),
        dialect.fullyQualifiedTableName(tableId));
  }
}
