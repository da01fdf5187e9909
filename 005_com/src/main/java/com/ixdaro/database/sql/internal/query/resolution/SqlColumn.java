package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.tech.chunks.api.types.IFieldType;

import lombok.Getter;
import lombok.ToString;

/**
 * A column of the result of a SQL query: its name in the result and its type.
 */
@Getter
@ToString
public class SqlColumn {

  private final String reference;
  private final IFieldType type;

  public SqlColumn(final String reference, final IFieldType type) {
    this.reference = reference;
    this.type = type;
  }

  public boolean isNullable() {
    return type.isNullable();
  }
}
