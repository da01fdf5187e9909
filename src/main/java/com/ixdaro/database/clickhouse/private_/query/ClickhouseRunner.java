/*
 * Builds the ClickHouse-specific runner for each kind of query that the shared SQL runner base
 * dispatches, all bound to the data version given at construction. Each factory method creates a
 * fresh runner per call; list queries are first converted to their internal form, while aggregate,
 * distinct and get-by-key queries go through unchanged with their parameters or key.
 */
package com.ixdaro.database.clickhouse.private_.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.clickhouse.private_.query.agg.ClickhouseAggregatedRunnableQuery;
import com.ixdaro.database.clickhouse.private_.version.ClickhouseDataVersion;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.database.sql.internal.query.ASqlQueryRunner;

import java.util.List;
import java.util.Map;

/** Instantiate the right subclass according to the query. */
public class ClickhouseRunner extends ASqlQueryRunner<ClickhouseDataVersion> {
  /**
   * The version goes to the superclass, and each factory method below reads it back as
   * this.version.
   */
  public ClickhouseRunner(ClickhouseDataVersion version) {
    super(version);
  }

  @Override
  protected IListQueryBuilder.IListQueryRunner getListQueryRunner(
      ListQuery query, Map<String, Object> parameters) {
    // Only list queries are converted before the runner is built; the other query kinds are passed
    // as received.
    return new ClickhouseListRunnableQuery(this.version, InternalListQuery.fromPublicListQuery(query), parameters);
  }

  @Override
  protected IAggregateQueryBuilder.IAggregateQueryRunner getAggregateQueryRunner(
      AggregateQuery query, Map<String, Object> parameters) {
    return new ClickhouseAggregatedRunnableQuery(this.version, query, parameters);
  }

  @Override
  protected IDistinctQueryBuilder.IDistinctQueryRunner getDistinctQueryRunner(
      DistinctQuery query, Map<String, Object> parameters) {
    return new ClickhouseDistinctRunnableQuery(this.version, query, parameters);
  }

  @Override
  protected IGetByKeyQueryBuilder.IGetByKeyQueryRunner getGetByKeyQueryRunner(
      GetByKeyQuery query, List<Object> key) {
    // Get-by-key lookups take an ordered list of key values instead of a named-parameter map.
    return new ClickhouseGetByKeyQueryRunner(this.version, query, key);
  }
}
