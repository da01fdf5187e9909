package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.query.SqlSelectQuery;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;

import jakarta.annotation.Nullable;

/**
 * Writes the SQL of a query on a version of a JDBC database, reading the tables at the version's
 * time travel.
 */
public class JdbcQueryComputer {

  private final ISqlFlavor sqlFlavor;
  private final JdbcDataVersion version;
  private final SqlSelectQuery query;
  /** The query of the engine, when the computer was made from one; else {@code null}. */
  @Nullable private final UnifiedApiQuery apiQuery;

  private JdbcQueryComputer(
      final ISqlFlavor sqlFlavor,
      final JdbcDataVersion version,
      final SqlSelectQuery query,
      @Nullable final UnifiedApiQuery apiQuery) {
    this.sqlFlavor = sqlFlavor;
    this.version = version;
    this.query = query;
    this.apiQuery = apiQuery;
  }

  public static JdbcQueryComputer createComputer(
      final ISqlFlavor sqlFlavor, final JdbcDataVersion version, final SqlSelectQuery query) {
    return new JdbcQueryComputer(sqlFlavor, version, query, null);
  }

  /** The computer of a query of the query engine (see {@link SqlSelectQuery#from}). */
  public static JdbcQueryComputer createComputer(
      final ISqlFlavor sqlFlavor, final JdbcDataVersion version, final UnifiedApiQuery apiQuery) {
    return new JdbcQueryComputer(sqlFlavor, version, SqlSelectQuery.from(apiQuery), apiQuery);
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
        apiQuery == null
            ? SqlResultModel.of(query, version.getDatabaseSchema())
            : SqlResultModel.of(apiQuery, version.getDatabaseSchema()),
        executable);
  }
}
