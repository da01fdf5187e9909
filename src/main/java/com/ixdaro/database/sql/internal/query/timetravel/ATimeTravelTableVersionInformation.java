/*
 * Keeps a fixed version number for each external table and, when a query names a table, writes it
 * through the dialect's versioned table syntax, or as its plain qualified name followed by the
 * alias when the table has no version.
 */
package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;

import java.util.Map;

/**
 * The version number at which each table is read.
 */
public abstract class ATimeTravelTableVersionInformation implements ITimeTravelInformation {

  protected final Map<NamedExternalTable, Integer> versionPerTable;

  protected ATimeTravelTableVersionInformation(final Map<NamedExternalTable, Integer> versionPerTable) {
    // Copied into an unmodifiable map, so later changes to the caller's map do not shift the
    // versions; the copy rejects null keys and values.
    this.versionPerTable = Map.copyOf(versionPerTable);
  }

  /** @return whether the table is read at a version */
  public boolean supportTimeTravelForTable(final NamedExternalTable table) {
    return versionPerTable.containsKey(table);
  }

  /** @return the version of the table */
  public Integer getVersionForTable(final NamedExternalTable table) {
    return versionPerTable.get(table);
  }

  @Override
  public void appendTable(
      final SqlFragment fragment,
      final ISqlDialect dialect,
      final NamedExternalTable table,
      final String aliasClause) {
    // Since no value can be null, a table found here always has a version to pass to the dialect.
    if (supportTimeTravelForTable(table)) {
      fragment.append(
          dialect.tableNameWithVersionAndAlias(
              table.getFqName(), aliasClause, getVersionForTable(table)));
    } else {
      fragment.append(table.getFqName()).append(aliasClause);
    }
  }
}
