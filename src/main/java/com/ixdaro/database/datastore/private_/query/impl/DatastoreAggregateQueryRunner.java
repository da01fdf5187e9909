/*
 * Runs a prepared aggregate query against a datastore view, either blocking until a merged result
 * is ready or streaming partitioned results into a caller's acceptor. The configuration methods
 * change this runner in place and return it, so dynamic parameters, timeout and size tracker
 * should be set before run or withAcceptor is called. run builds a merging acceptor and routes it
 * through withAcceptor, which wraps it in a new cursor aggregator and hands it to a partitioned
 * query runner together with the view, parameters and compiled query.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.internal.query.AggregateQueryResultMergerResultAcceptor;
import com.ixdaro.database.internal.query.ConditionCompilerUtils;
import com.ixdaro.database.internal.query.CursorAggregator;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder.IAggregateQueryRunner;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder.IAggregateQueryRunnerWithTimeout;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.aggregation.internal.tracker.impl.RetrievalResultTracker;

import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;

public final class DatastoreAggregateQueryRunner
        implements
        IAggregateQueryRunner,
        IAggregateQueryRunnerWithTimeout {

  /**
   * The view to run the query on
   */
  private final IDatastoreView datastoreView;
  /**
   * The recompilable query to run
   */
  private final DatastoreRecompilableAggregateQuery query;
  /**
   * The parameters of the run
   */
  private final QueryParameters queryParameters = new QueryParameters();
  /**
   * The size tracker of the run
   */
  private Supplier<IRetrievalResultTracker> sizeTrackerSupplier = RetrievalResultTracker::withoutLimits;

  /**
   * Creates a query runner bound to provided view and query.
   *
   * @param datastoreView a non-null datastore view
   * @param query         a non-null query
   */
  public DatastoreAggregateQueryRunner(
          IDatastoreView datastoreView,
          DatastoreRecompilableAggregateQuery query) {
    this.datastoreView = datastoreView;
    this.query = query;
  }

  public IAggregateQueryRunner withDynamicConditionParameters(
          Map<String, Object> dynamicConditionParameters) {
    // The names are checked against the underlying query's condition before they replace any
    // parameters stored earlier.
    ConditionCompilerUtils.validatePreparedQueriesNamedParameters(
            query.getUnderlyingQuery().getCondition(), dynamicConditionParameters);
    this.queryParameters.setDynamicConditionParameters(dynamicConditionParameters);
    return this;
  }

  @Override
  public IAggregateQueryRunner withSizeTracker(
          Supplier<IRetrievalResultTracker> sizeTracker) {
    // Only the supplier is stored, and it is read when run or withAcceptor builds its objects, so
    // a tracker set later does not reach a runner already returned by withAcceptor.
    this.sizeTrackerSupplier = sizeTracker;
    return this;
  }

  @Override
  public IAggregateQueryRunnerWithTimeout withTimeout(Duration duration) {
    // A zero duration passes this check, because only durations below zero are rejected.
    if (duration.isNegative()) {
      throw new IllegalArgumentException("Cannot define a negative timeout for a query.");
    }
    queryParameters.setTimeout(duration);
    return this;
  }

  @Override
  public IAggregateQueryRunner withQueryTags(Map<String, String> tags) {
    // Tags are not taken into account during an aggregation query
    return this;
  }

  @Override
  public IAggregateQueryResult run() {
    // The merger and the aggregator built in withAcceptor get the same sizeTrackerSupplier, and
    // the result metadata is passed as a supplier rather than as a value.
    AggregateQueryResultMergerResultAcceptor acceptor =
            new AggregateQueryResultMergerResultAcceptor(sizeTrackerSupplier,
                    query::getResultMetadata);
    // awaitCompletion blocks until the query finishes, so getResult below is read only after the
    // merger has received the output of the run.
    withAcceptor(acceptor)
            .run()
            .awaitCompletion();
    return acceptor.getResult();
  }

  @Override
  public IAggregateQueryRunnerWithAcceptor withAcceptor(
          IPartitionedAggregateResultAcceptor resultAcceptor) {
    // A new CursorAggregator is created on each call, so separate runs of this runner do not share
    // aggregation state.
    IPartitionedResultAcceptor queryAcceptor =
            createRecordAggregator().getQueryAcceptor(resultAcceptor);
    // Results are requested as dictionarized values, and the "aggregate" label and the query
    // description go to the runner with the tags.
    return new DatastoreQueryRunnerWithPartitionedResultAcceptor(
            queryAcceptor,
            datastoreView,
            queryParameters,
            query.getCompiledQuery(),
            query.getUnderlyingQuery().getQueryTags(),
            "aggregate",
            query.getUnderlyingQuery().describe())
            .withDictionarizedValues();
  }

  /**
   * Create a new {@link CursorAggregator} for the query.
   */
  private CursorAggregator createRecordAggregator() {
    // The dictionaries and the alias map come from the recompilable query, while the aggregations
    // and chunk size come from its underlying query.
    return new CursorAggregator(
            this.query.getGroupByFieldDictionaries(),
            this.query.getMeasureDictionaries(),
            this.query.getMeasureFieldExpressionToAliasMap(),
            this.query.getUnderlyingQuery().getAggregations(),
            this.query.getUnderlyingQuery().getChunkSize(),
            sizeTrackerSupplier);
  }
}
