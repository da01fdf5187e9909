/*
 * Supplies BigQuery runners for the four query kinds that the shared ASqlQueryRunner dispatches:
 * list, aggregate, distinct and get-by-key. Each override wraps the query and its arguments in a
 * BigQuery-specific runner bound to the inherited version field, so one instance builds all of its
 * runners against that version.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder.IDistinctQueryRunner;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder.IGetByKeyQueryRunner;
import com.ixdaro.database.api.query.IListQueryBuilder.IListQueryRunner;
import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder.IAggregateQueryRunner;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.database.sql.internal.query.ASqlQueryRunner;

import java.util.List;
import java.util.Map;

public class BigqueryQueryRunner extends ASqlQueryRunner<BigqueryDataVersion> {

  public BigqueryQueryRunner(BigqueryDataVersion version) {
    super(version);
  }

  /**
   * The parameters are passed through unchanged as a name-to-value map.
   */
  @Override
  protected IListQueryRunner getListQueryRunner(
      InternalListQuery query, Map<String, Object> parameters) {
    return new BigqueryListRunnableQuery(version, query, parameters);
  }

  @Override
  protected IAggregateQueryRunner getAggregateQueryRunner(
      AggregateQuery query, Map<String, Object> parameters) {
    return new BigqueryAggregateQueryRunner(version, query, parameters);
  }

  @Override
  protected IDistinctQueryRunner getDistinctQueryRunner(
      DistinctQuery query, Map<String, Object> parameters) {
    return new BigqueryDistinctRunnableQuery(version, query, parameters);
  }

  /**
   * Get-by-key runners take the key values as an ordered list instead of a named parameter map.
   */
  @Override
  protected IGetByKeyQueryRunner getGetByKeyQueryRunner(GetByKeyQuery query, List<Object> key) {
    return new BigqueryGetByKeyQueryRunner(version, query, key);
  }
}
