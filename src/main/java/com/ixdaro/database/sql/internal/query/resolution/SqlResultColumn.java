package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.tech.chunks.api.types.IFieldType;

/**
 * A column of the result of a SQL query, read for a selected field or an aggregate.
 */
public class SqlResultColumn extends SqlColumn {

  public SqlResultColumn(final SanitizedColumnIdentifier reference, final IFieldType type) {
    super(reference, type);
  }
}
