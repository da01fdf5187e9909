package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.schema.IAggregateTableSqlGenerator;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;

/**
 * Writes the SQL creating a table from a query on a version, with the values of the query written
 * as literals (a created table has no parameters).
 *
 * @param <V> the type of the versions
 * @param <C> the type of the computed queries
 */
public abstract class AAggregateTableSqlGenerator<V extends ASqlDataVersion, C>
    implements IAggregateTableSqlGenerator {

  protected final V version;
  protected final TableManagementSqlGenerator tableManagementSqlGenerator;

  protected AAggregateTableSqlGenerator(
      final V version, final TableManagementSqlGenerator tableManagementSqlGenerator) {
    this.version = version;
    this.tableManagementSqlGenerator = tableManagementSqlGenerator;
  }

  /** @return the SQL of the query, its parameters replaced by literals */
  protected abstract String replaceParameters(C computedQuery);

  /** @return the query, computed */
  protected abstract C computeQuery(UnifiedApiQuery apiQuery);

  @Override
  public String createTableFromQuery(final SqlTableId tableId, final UnifiedApiQuery query) {
    return tableManagementSqlGenerator.createTableAsSelect(
        tableId, replaceParameters(computeQuery(query)));
  }

  @Override
  public String dropTable(final SqlTableId tableId) {
    return tableManagementSqlGenerator.dropTable(tableId);
  }
}
