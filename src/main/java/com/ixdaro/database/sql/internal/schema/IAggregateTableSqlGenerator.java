package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.api.schema.SqlTableId;

/**
 * Writes the SQL creating a table from the result of a query (e.g. an aggregate table).
 */
public interface IAggregateTableSqlGenerator {

  /** @return the SQL creating the table holding the result of the query */
  String createTableFromQuery(SqlTableId tableId, UnifiedApiQuery query);

  /** @return the SQL dropping the table if it exists */
  String dropTable(SqlTableId tableId);
}
