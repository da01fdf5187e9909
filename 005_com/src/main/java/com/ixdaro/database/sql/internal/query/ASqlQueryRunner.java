package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.tech.core.api.exceptions.service.NotImplementedException;

import java.util.List;
import java.util.Map;

/**
 * Runs the queries of the query engine on a version of an external SQL database.
 *
 * @param <V> the type of the versions
 */
public abstract class ASqlQueryRunner<V extends ASqlDataVersion> {

  protected final V version;

  protected ASqlQueryRunner(final V version) {
    this.version = version;
  }

  /** @return the runner of the list query (override this or the public-query form) */
  protected IListQueryBuilder.IListQueryRunner getListQueryRunner(
      final InternalListQuery query, final Map<String, Object> operands) {
    throw new NotImplementedException(getClass().getSimpleName() + " does not run list queries");
  }

  /** @return the runner of the list query; by default, the runner of its internal form */
  protected IListQueryBuilder.IListQueryRunner getListQueryRunner(
      final ListQuery query, final Map<String, Object> operands) {
    return getListQueryRunner(InternalListQuery.fromPublicListQuery(query), operands);
  }

  protected abstract IAggregateQueryBuilder.IAggregateQueryRunner getAggregateQueryRunner(
      AggregateQuery query, Map<String, Object> operands);

  protected abstract IDistinctQueryBuilder.IDistinctQueryRunner getDistinctQueryRunner(
      DistinctQuery query, Map<String, Object> operands);

  protected abstract IGetByKeyQueryBuilder.IGetByKeyQueryRunner getGetByKeyQueryRunner(
      GetByKeyQuery query, List<Object> key);

  /** @return the runner of the list query with those operands */
  public IListQueryBuilder.IListQueryRunner listQuery(
      final ListQuery query, final Map<String, Object> operands) {
    return getListQueryRunner(query, operands);
  }

  /** @return the runner of the distinct query with those operands */
  public IDistinctQueryBuilder.IDistinctQueryRunner distinctQuery(
      final DistinctQuery query, final Map<String, Object> operands) {
    return getDistinctQueryRunner(query, operands);
  }

  /** @return the runner of the aggregate query with those operands */
  public IAggregateQueryBuilder.IAggregateQueryRunner aggregateQuery(
      final AggregateQuery query, final Map<String, Object> operands) {
    return getAggregateQueryRunner(query, operands);
  }

  /** @return the runner of the get-by-key query for that key */
  public IGetByKeyQueryBuilder.IGetByKeyQueryRunner getByKeyQuery(
      final GetByKeyQuery query, final List<Object> key) {
    return getGetByKeyQueryRunner(query, key);
  }
}
