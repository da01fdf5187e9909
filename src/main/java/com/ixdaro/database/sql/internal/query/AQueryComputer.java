package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.sql.internal.version.ISqlDataVersion;

import java.time.Duration;

/**
 * Writes the SQL of a query of the query engine on a version of a database.
 *
 * @param <C> the type of the computed query
 * @param <E> the type of the executable query
 */
public abstract class AQueryComputer<C, E> {

  protected final ISqlFlavor sqlFlavor;
  protected final UnifiedApiQuery apiQuery;
  protected final ISqlDataVersion version;

  protected AQueryComputer(
      final ISqlFlavor sqlFlavor, final UnifiedApiQuery apiQuery, final ISqlDataVersion version) {
    this.sqlFlavor = sqlFlavor;
    this.apiQuery = apiQuery;
    this.version = version;
  }

  /** @return the generator writing the query */
  protected abstract ASqlSelectGenerator<E> buildSqlGenerator(UnifiedApiQuery apiQuery);

  /** @return the computed query */
  protected abstract C buildComputedQuery(SqlResultModel resultModel, E executableQuery);

  /** @return the query, written, and how its result is read */
  public C compute() {
    SqlSelectQuery query = SqlSelectQuery.from(apiQuery);
    // Bounded by the configuration's longest timeout, as the JDBC statements are.
    final Duration max = version.getConfiguration().getMaxQueryTimeout();
    if (query.getTimeout() == null || (max != null && query.getTimeout().compareTo(max) > 0)) {
      query = query.toBuilder().timeout(max).build();
    }
    final E executable = buildSqlGenerator(apiQuery).generate(query);
    return buildComputedQuery(SqlResultModel.of(apiQuery, version.getDatabaseSchema()), executable);
  }
}
