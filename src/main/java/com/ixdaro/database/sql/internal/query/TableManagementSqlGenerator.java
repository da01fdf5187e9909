package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.api.schema.SqlTableId;

/**
 * Writes the SQL managing tables: creation from a query, drop.
 */
public class TableManagementSqlGenerator {

  private final ISqlDialect dialect;

  public TableManagementSqlGenerator(final ISqlDialect dialect) {
    this.dialect = dialect;
  }

  /** @return the SQL creating the table from the result of the select */
  public String createTableAsSelect(final SqlTableId tableId, final String selectQuery) {
    return "CREATE TABLE " + dialect.fullyQualifiedTableName(tableId) + dialect.asKeyword() + selectQuery;
  }

  /** @return the SQL dropping the table if it exists */
  public String dropTable(final SqlTableId tableId) {
    return dialect.safeDropTableQuery(tableId);
  }
}
