package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.tech.chunks.api.types.IFieldType;

import lombok.Getter;
import lombok.ToString;

/**
 * A column of the result of a SQL query: its name in the result and its type.
 */
@Getter
@ToString
public class SqlColumn {

  private final SanitizedColumnIdentifier reference;
  private final IFieldType type;

  public SqlColumn(final SanitizedColumnIdentifier reference, final IFieldType type) {
    this.reference = reference;
    this.type = type;
  }

  public boolean isNullable() {
    return type.isNullable();
  }
}
