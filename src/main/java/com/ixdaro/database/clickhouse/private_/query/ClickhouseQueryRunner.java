/*
 * Creates the ClickHouse runner for each query kind that ASqlQueryRunner asks for: list,
 * aggregate, distinct and get-by-key. Every runner receives the data version kept by the base
 * class, together with the query and its operand map or key list. Each call builds a new runner,
 * so per-query state such as the dictionarized flag or the timeout is never shared between
 * queries.
 */
package com.ixdaro.database.clickhouse.private_.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.clickhouse.private_.query.agg.ClickhouseAggregatedRunnableQuery;
import com.ixdaro.database.clickhouse.private_.version.ClickhouseDataVersion;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.database.sql.internal.query.ASqlQueryRunner;

import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link ASqlQueryRunner} for Clickhouse databases.
 *
 */
public class ClickhouseQueryRunner
    extends ASqlQueryRunner<ClickhouseDataVersion> {

  /**
   * Constructor.
   *
   * @param version The current data version.
   */
  public ClickhouseQueryRunner(final ClickhouseDataVersion version) {
    // The version is stored by the base class and read back as this.version by every factory
    // method.
    super(version);
  }

  @Override
  protected IListQueryBuilder.IListQueryRunner getListQueryRunner(final InternalListQuery query,
      final Map<String, Object> operands) {
    // The new runner starts with dictionarized values off and no timeout until its setters are
    // called.
    return new ClickhouseListRunnableQuery(this.version, query, operands);
  }

  @Override
  protected IAggregateQueryBuilder.IAggregateQueryRunner getAggregateQueryRunner(
      final AggregateQuery query,
      final Map<String, Object> operands) {
    return new ClickhouseAggregatedRunnableQuery(this.version, query, operands);
  }

  @Override
  protected IDistinctQueryBuilder.IDistinctQueryRunner getDistinctQueryRunner(
      final DistinctQuery query,
      final Map<String, Object> operands) {
    return new ClickhouseDistinctRunnableQuery(this.version, query, operands);
  }

  @Override
  protected IGetByKeyQueryBuilder.IGetByKeyQueryRunner getGetByKeyQueryRunner(
      GetByKeyQuery query, List<Object> key) {
    // Get-by-key is the only kind given a key list instead of an operand map.
    return new ClickhouseGetByKeyQueryRunner(this.version, query, key);
  }
}
