package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;

/**
 * The versions of the external tables that the queries of a database version read.
 */
public interface ITimeTravelInformation {

  /**
   * Appends the SQL reading the table at its version, followed by the alias clause.
   *
   * @param fragment the SQL under construction
   * @param dialect the dialect of the database
   * @param table the table
   * @param aliasClause the alias clause (e.g. {@code AS "t"})
   */
  void appendTable(
      SqlFragment fragment, ISqlDialect dialect, NamedExternalTable table, String aliasClause);
}
