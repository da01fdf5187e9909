/*
 * Hands out a fresh builder on each call for each of four query kinds. Each is an anonymous
 * subclass of the matching base builder, given the schema from getDatabaseSchema. Each anonymous
 * compileQuery forwards the finished query to this manager's prepare overload for that query type.
 * Subclasses therefore supply only the schema and the preparation, while field and table checks
 * stay in the base builders.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.schema.IDatabaseSchema;

/**
 * Base implementation for {@link IInternalQueryManager}. Only implements the builders methods, and
 * delegates the preparation of the queries to its child.
 *
 */
public abstract class AInternalQueryManager implements IInternalQueryManager {

  /**
   * Returns the {@link IDatabaseSchema} used by the implementation.
   *
   * @return the database schema.
   */
  protected abstract IDatabaseSchema getDatabaseSchema();

  @Override
  public IGetByKeyQueryBuilder<IGetByKeyQueryBuilder.IGetByKeyCompiler> getByKeyQuery() {
    // A new builder is created per call because the builders hold mutable state; sharing one would
    // mix the steps of separate queries. The schema is fetched once here and used for all of this
    // builder's checks.
    return new AGetByKeyQueryCompiler(getDatabaseSchema()) {
      @Override
      protected IInternalPreparedGetByKeyQuery compileQuery(final GetByKeyQuery query) {
        // The qualified this reaches the enclosing manager, which picks the prepare overload for
        // GetByKeyQuery.
        return AInternalQueryManager.this.prepare(query);
      }
    };
  }

  @Override
  public IInternalListQueryBuilder listQuery() {
    return new AListQueryCompiler(getDatabaseSchema()) {
      @Override
      protected IInternalPreparedListQuery compileQuery(final InternalListQuery query) {
        // Receives the InternalListQuery, so internal-only partitioning and NUMA settings reach
        // prepare.
        return AInternalQueryManager.this.prepare(query);
      }
    };
  }

  @Override
  public IDistinctQueryBuilder distinctQuery() {
    return new ADistinctQueryBuilder(getDatabaseSchema()) {
      @Override
      protected IInternalPreparedDistinctQuery compileQuery(final DistinctQuery query) {
        return AInternalQueryManager.this.prepare(query);
      }
    };
  }

  @Override
  public IAggregateQueryBuilder aggregateQuery() {
    return new AAggregateQueryBuilder(getDatabaseSchema()) {
      @Override
      protected IPreparedAggregateQuery compileQuery(AggregateQuery query) {
        // The query passed here already includes the contributors-count aggregation added by
        // toQuery.
        return AInternalQueryManager.this.prepare(query);
      }
    };
  }
}
