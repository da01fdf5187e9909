/*
 * Adapts the engine's query-runner interface to a SQL data version. Each public entry point, plain
 * or prepared, ends in one of the protected factory methods that subclasses implement. Plain
 * queries pass an empty operand map, and prepared ones pass the values the caller supplies. For
 * prepared list, distinct and aggregate queries, a need-value builder collects the values, and its
 * continueWith hook forwards them to the matching factory. Get-by-key lookups accept raw key
 * values only, and statistics are rejected unless a subclass overrides them.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.IQueryRunner;
import com.ixdaro.database.api.query.IStatisticsQueryRunner;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.internal.IInternalPreparedListQuery;
import com.ixdaro.database.internal.query.ANeedValueAggregateQueryRunner;
import com.ixdaro.database.internal.query.ANeedValueDistinctQueryRunner;
import com.ixdaro.database.internal.query.ANeedValueListQueryRunner;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IInternalPreparedDistinctQuery;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.tech.core.api.exceptions.service.NotImplementedException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs the queries of the query engine on a version of an external SQL database.
 *
 * @param <V> the type of the versions
 */
public abstract class ASqlQueryRunner<V extends ASqlDataVersion> implements IQueryRunner {

  /**
   * Protected so subclasses can reach the version they query when they build their runners.
   */
  protected final V version;

  protected ASqlQueryRunner(final V version) {
    this.version = version;
  }

  /** @return the runner of the list query (override this or the public-query form) */
  protected IListQueryBuilder.IListQueryRunner getListQueryRunner(
      final InternalListQuery query, final Map<String, Object> operands) {
    // Default for runners without list support. A subclass may override either overload, because
    // the public-query overload converts its query and delegates here.
    throw new NotImplementedException(getClass().getSimpleName() + " does not run list queries");
  }

  /** @return the runner of the list query; by default, the runner of its internal form */
  protected IListQueryBuilder.IListQueryRunner getListQueryRunner(
      final ListQuery query, final Map<String, Object> operands) {
    // Converting first means a subclass only has to handle the internal form of list queries.
    return getListQueryRunner(InternalListQuery.fromPublicListQuery(query), operands);
  }

  protected abstract IAggregateQueryBuilder.IAggregateQueryRunner getAggregateQueryRunner(
      AggregateQuery query, Map<String, Object> operands);

  protected abstract IDistinctQueryBuilder.IDistinctQueryRunner getDistinctQueryRunner(
      DistinctQuery query, Map<String, Object> operands);

  protected abstract IGetByKeyQueryBuilder.IGetByKeyQueryRunner getGetByKeyQueryRunner(
      GetByKeyQuery query, List<Object> key);

  @Override
  public IListQueryBuilder.IListQueryRunner listQuery(final ListQuery query) {
    // A plain query carries no operands, so the factory receives an empty immutable map.
    return getListQueryRunner(query, Map.of());
  }

  @Override
  public IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQuery(
      final IPreparedListQuery query) {
    // Unwraps the prepared query to its public list query, which is converted to the internal form
    // once, before any values are collected.
    final ListQuery listQuery =
        IInternalQueryRunner.cast(query, IInternalPreparedListQuery.class).getUnderlyingQuery();
    return new ANeedValueListQueryRunner(InternalListQuery.fromPublicListQuery(listQuery)) {
      @Override
      protected IListQueryBuilder.IListQueryRunner continueWith(
          final InternalListQuery q, final Map<String, Object> values) {
        // Runs after the caller has supplied the values, which become the operands of the runner.
        return getListQueryRunner(q, values);
      }
    };
  }

  @Override
  public IDistinctQueryBuilder.IDistinctQueryRunner distinctQuery(final DistinctQuery query) {
    return getDistinctQueryRunner(query, Map.of());
  }

  @Override
  public IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> distinctQuery(
      final IPreparedDistinctQuery query) {
    // Unlike the list path, the distinct query is forwarded without any conversion.
    return new ANeedValueDistinctQueryRunner(
        IInternalQueryRunner.cast(query, IInternalPreparedDistinctQuery.class).getUnderlyingQuery()) {
      @Override
      protected IDistinctQueryBuilder.IDistinctQueryRunner continueWith(
          final DistinctQuery q, final Map<String, Object> values) {
        return getDistinctQueryRunner(q, values);
      }
    };
  }

  @Override
  public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(final GetByKeyQuery query) {
    return new IGetByKeyQueryBuilder.INeedDictionarizedValues() {
      @Override
      public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withKey(final Object... key) {
        // The varargs are wrapped as a fixed-size list view and go through the list overload.
        return withKey(Arrays.asList(key));
      }

      @Override
      public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withKey(final List<Object> key) {
        return getGetByKeyQueryRunner(query, key);
      }

      @Override
      public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withDictionarizedKey(final int[] key) {
        // Dictionarized keys are integer codes, and external SQL values have no such codes, so
        // this overload always throws. The message names the base table.
        throw new IllegalArgumentException(
            "The values of an external database are not dictionarized: give the key values of "
                + query.getBaseTable());
      }
    };
  }

  @Override
  public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(
      final IPreparedGetByKeyQuery query) {
    // A prepared get-by-key query takes no extra values, so its underlying query runs exactly like
    // a plain one.
    return getByKeyQuery(query.getUnderlyingQuery());
  }

  @Override
  public IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner>
      aggregateQuery(final IPreparedAggregateQuery query) {
    // Only prepared aggregate queries go through value collection. Plain ones use the public
    // overload below, with explicit operands.
    return new ANeedValueAggregateQueryRunner(query.getUnderlyingQuery()) {
      @Override
      protected IAggregateQueryBuilder.IAggregateQueryRunner continueWith(
          final AggregateQuery q, final Map<String, Object> values) {
        return getAggregateQueryRunner(q, values);
      }
    };
  }

  /** @return the runner of the aggregate query with those operands */
  public IAggregateQueryBuilder.IAggregateQueryRunner aggregateQuery(
      final AggregateQuery query, final Map<String, Object> operands) {
    return getAggregateQueryRunner(query, operands);
  }

  @Override
  public IStatisticsQueryRunner statistics() {
    // Always thrown unless a subclass overrides this method.
    throw new NotImplementedException(
        getClass().getSimpleName() + " gives no statistics of the external tables");
  }
}
