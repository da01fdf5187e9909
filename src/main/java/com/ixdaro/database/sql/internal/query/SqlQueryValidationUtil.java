package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

/**
 * Checks the queries against the schema of an external database before they are written.
 */
public final class SqlQueryValidationUtil {

  private SqlQueryValidationUtil() {}

  /**
   * @throws com.ixdaro.tech.core.api.exceptions.service.NotFoundException when the table or a
   *     field of the query does not exist
   */
  public static void checkQuery(final DistinctQuery query, final SqlDataSchema schema) {
    final var table = schema.getTable(query.getBaseTable());
    for (final AliasedField field : query.getFields()) {
      table.getField(field.getFieldPath().getField());
    }
    for (final FieldPath field : query.getCondition().getFieldPaths()) {
      table.getField(field.getField());
    }
  }
}
