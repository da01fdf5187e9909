package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;

import java.util.Map;

import lombok.Value;

/**
 * The version of each table read by a database version, for emulated time travel: a table is
 * read without the rows whose version column is greater than its version.
 */
@Value
public class EmulatedTimeTravelInformation implements ITimeTravelInformation {

  InternalEmulatedTimeTravelDescription description;

  /** Version of each table. */
  Map<NamedExternalTable, Object> versions;

  @Override
  public void appendTable(
      final SqlFragment fragment,
      final ISqlDialect dialect,
      final NamedExternalTable table,
      final String aliasClause) {
    final String versionField = description.getVersionFields().get(table);
    final Object version = versions.get(table);
    if (versionField == null || version == null) {
      fragment.append(table.getFqName()).append(aliasClause);
      return;
    }
    fragment
        .append("(SELECT * FROM ")
        .append(table.getFqName())
        .append(dialect.whereKeyword())
        .append(dialect.quoteIdentifier(versionField))
        .append(dialect.lowerThanOrEqualOperator())
        .appendParameter(version)
        .append(")")
        .append(aliasClause);
  }
}
