package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.query.SqlSelectQuery;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;

/**
 * Writes the SQL of a query on a version of a JDBC database, reading the tables at the version's
 * time travel.
 */
public class JdbcQueryComputer {

  private final ISqlFlavor sqlFlavor;
  private final JdbcDataVersion version;
  private final SqlSelectQuery query;

  private JdbcQueryComputer(
      final ISqlFlavor sqlFlavor, final JdbcDataVersion version, final SqlSelectQuery query) {
    this.sqlFlavor = sqlFlavor;
    this.version = version;
    this.query = query;
  }

  public static JdbcQueryComputer createComputer(
      final ISqlFlavor sqlFlavor, final JdbcDataVersion version, final SqlSelectQuery query) {
    return new JdbcQueryComputer(sqlFlavor, version, query);
  }

  /** The computer of a query of the query engine (see {@link SqlSelectQuery#from}). */
  public static JdbcQueryComputer createComputer(
      final ISqlFlavor sqlFlavor, final JdbcDataVersion version, final UnifiedApiQuery apiQuery) {
    return new JdbcQueryComputer(sqlFlavor, version, SqlSelectQuery.from(apiQuery));
  }

  /** @return the query, written, and how its result is read */
  public ComputedQueryWithPositionalParameters compute() {
    final ExecutableQueryWithPositionalParameters executable =
        new JdbcSqlSelectGenerator(
                sqlFlavor,
                version.getDatabaseSchema(),
                query.getBaseTable(),
                version.getTimeTravelInformation())
            .generate(query);
    return new ComputedQueryWithPositionalParameters(
        SqlResultModel.of(query, version.getDatabaseSchema()), executable);
  }
}
