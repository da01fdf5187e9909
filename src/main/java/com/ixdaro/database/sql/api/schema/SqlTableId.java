package com.ixdaro.database.sql.api.schema;

import jakarta.annotation.Nullable;

import lombok.NonNull;
import lombok.Value;

/**
 * Identifier of a table of an external SQL database: catalog, schema and table name. The catalog
 * and the schema are optional.
 */
@Value
public class SqlTableId {

  @Nullable String catalogName;
  @Nullable String schemaName;
  @NonNull String tableName;

  /**
   * Reads a dotted name: {@code table}, {@code schema.table} or {@code catalog.schema.table}.
   */
  public static SqlTableId from(final String dottedName) {
    final String[] parts = dottedName.split("\\.", -1);
    return switch (parts.length) {
      case 1 -> new SqlTableId(null, null, parts[0]);
      case 2 -> new SqlTableId(null, parts[0], parts[1]);
      case 3 -> new SqlTableId(parts[0], parts[1], parts[2]);
      default -> throw new IllegalArgumentException("Invalid table name: " + dottedName);
    };
  }

  @Override
  public String toString() {
    return (catalogName == null ? "" : catalogName + ".")
        + (schemaName == null ? "" : schemaName + ".")
        + tableName;
  }
}
