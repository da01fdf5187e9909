/*
 * Exposes one DatastoreVersion through the internal query runner interface, with list queries
 * compiled by that version's query manager. A plain InternalListQuery is prepared and then bound
 * without parameters through the recompilable overload. A recompilable query is recompiled against
 * the same manager, and its compiled form is wrapped in a DatastoreListQueryRunner, with
 * parameters applied as dynamic condition parameters. For an aggregate query, the maximum
 * partition id is read from the store behind its base table, after that table has been looked up
 * in the database schema.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IStatisticsQueryRunner;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.datastore.private_.impl.DatastoreVersion;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.query.IRecompilableAggregateQuery;
import com.ixdaro.database.internal.query.IRecompilableDistinctQuery;
import com.ixdaro.database.internal.query.IRecompilableGetByKeyQuery;
import com.ixdaro.database.internal.query.IRecompilableListQuery;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.tech.core.api.exceptions.service.NotImplementedException;

import java.util.Map;

import lombok.RequiredArgsConstructor;

/**
 * Adapts a {@link DatastoreVersion} to allow querying the underlying stores.
 *
 */
@RequiredArgsConstructor
public final class DatastoreQueryRunner implements IInternalQueryRunner {

  /** underlying {@link DatastoreVersion} */
  private final DatastoreVersion datastoreVersion;

  @Override
  public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(
      final GetByKeyQuery query) {
    throw createNotImplementedMethod();
  }

  @Override
  public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(
      final IRecompilableGetByKeyQuery query) {
    throw createNotImplementedMethod();
  }

  @Override
  public IListQueryBuilder.IListQueryRunner listQuery(final InternalListQuery query) {
    // The result of prepare is passed to the recompilable overload below, so plain and prepared
    // list queries share one execution path.
    return listQuery(datastoreVersion.getQueryManager().prepare(query)).withoutParameters();
  }

  @Override
  public IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQuery(
      final IRecompilableListQuery query) {
    // Both builder methods recompile the query against this version's query manager on every call,
    // then build a new DatastoreListQueryRunner around the result.
    return new IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner>() {
      @Override
      public IListQueryBuilder.IListQueryRunner withoutParameters() {
        return new DatastoreListQueryRunner(datastoreVersion, castToCompiledQuery(query));
      }

      @Override
      public IListQueryBuilder.IListQueryRunner withParameters(
          final Map<String, Object> parameters) {
        return new DatastoreListQueryRunner(datastoreVersion, castToCompiledQuery(query))
            .withDynamicConditionParameters(parameters);
      }
    };
  }

  /**
   * Prepared list queries must be DatastoreRecompilableListQuery instances to run here.
   */
  private ICompiledQuery castToCompiledQuery(final IRecompilableListQuery query) {
    // Recompile must come before the cast and getCompiledQuery; its return value is unused, so it
    // acts through the passed query object, which the caller also holds.
    query.recompile(datastoreVersion.getQueryManager());
    return IInternalQueryRunner.cast(query, DatastoreRecompilableListQuery.class).getCompiledQuery();
  }

  @Override
  public IDistinctQueryBuilder.IDistinctQueryRunner distinctQuery(final DistinctQuery query) {
    throw createNotImplementedMethod();
  }

  @Override
  public IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> distinctQuery(
      final IRecompilableDistinctQuery query) {
    throw createNotImplementedMethod();
  }

  @Override
  public IStatisticsQueryRunner statistics() {
    throw createNotImplementedMethod();
  }

  @Override
  public int getMaxPartitionId(final IPreparedAggregateQuery query) {
    // The base table of the underlying query decides which store is read.
    final String tableName = query.getUnderlyingQuery().getBaseTable();
    // The database schema lookup runs before getSchema().getStore, so the table is checked against
    // that schema first.
    ensureTableExists(datastoreVersion.getDatabaseSchema(), tableName);

    return datastoreVersion.getSchema().getStore(tableName).getMaxPartitionId();
  }

  @Override
  public IAggregateQueryBuilder.IAggregateQueryRunner aggregateQuery(AggregateQuery query) {
    throw createNotImplementedMethod();
  }

  @Override
  public IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner>
      aggregateQuery(final IPreparedAggregateQuery query) {
    throw createNotImplementedMethod();
  }

  @Override
  public IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner>
      aggregateQuery(final IRecompilableAggregateQuery query) {
    throw createNotImplementedMethod();
  }

  /**
   * Checks whether the given table exists in the given schema.
   *
   * @param databaseSchema schema where to check for the table
   * @param tableName name of the table
   */
  static void ensureTableExists(
      final IDatabaseSchema databaseSchema, final String tableName) {
    // The returned table is discarded; the call is made only for whatever checking getTable does
    // on the name.
    databaseSchema.getTable(tableName);
  }

  private static NotImplementedException createNotImplementedMethod() {
    return new NotImplementedException(
        "Not yet implemented. Should use the " + QueryRunnerAdapter.class.getSimpleName() + " instead.");
  }
}
