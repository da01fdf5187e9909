package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.aggregation.internal.tracker.impl.RetrievalResultTracker;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.partitioning.internal.IPartitionMapper;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Base implementation for all "aggregation run" objects.
 *
 */
public abstract class AHasAggregatedRunnableQuery
    implements IAggregateQueryBuilder.IAggregateQueryRunner {

  /** The query to run. */
  protected AggregateQuery query;

  /** The named operands passed to the query. */
  protected final Map<String, Object> operands;

  /**
   * Supplies the tracker for the size of the result. By default, the tracker does not have limits.
   */
  protected Supplier<? extends IRetrievalResultTracker> sizeTracker =
      RetrievalResultTracker::withoutLimits;

  protected AHasAggregatedRunnableQuery(
      final AggregateQuery query, final Map<String, Object> operands) {
    this.query = query;
    this.operands = operands;
  }

  /** Returns the {@link AggregateQueryResultMetadata} shared by all result columns. */
  protected abstract AggregateQueryResultMetadata getResultMetadata();

  /** Returns the {@link IPartitionMapper} of the query's partitioning. */
  protected IPartitionMapper getPartitionMapper() {
    // The method reference evaluates getPartitioning() right away. A null partitioning throws
    // NullPointerException here, and later query rebuilds do not change this mapper.
    return this.query.getPartitioning()::getPartitionId;
  }

  @Override
  public AHasAggregatedRunnableQuery withSizeTracker(
      final Supplier<IRetrievalResultTracker> sizeTracker) {
    // Replaces the default unlimited tracker. A new tracker is obtained from the supplier when run
    // creates its acceptor.
    this.sizeTracker = sizeTracker;
    return this;
  }

  @Override
  public IAggregateQueryBuilder.IAggregateQueryRunner withQueryTags(
      final Map<String, String> tags) {
    // The query is rebuilt through toBuilder, so every other setting is kept and only the tags
    // change.
    this.query = this.query.toBuilder().queryTags(Map.copyOf(tags)).build();
    return this;
  }

  @Override
  public IAggregateQueryResult run() {
    // Uses Result builder as default acceptor
    final AggregateQueryResultMergerResultAcceptor acceptor =
        new AggregateQueryResultMergerResultAcceptor(this.sizeTracker, this::getResultMetadata);
    // Waits for completion before reading the result. Reading any earlier could return a partial
    // merge.
    this.withAcceptor(acceptor).run().awaitCompletion();
    // Metadata was passed as a method reference, so the subclass is only asked for it when the
    // acceptor needs it.
    return acceptor.getResult();
  }

  /**
   * Wraps the given acceptor if it does not accept batches.
   *
   * @param resultAcceptor the acceptor to be wrapped if it does not accept batches
   * @return the acceptor
   */
  public IPartitionedAggregateResultAcceptor wrapAcceptorIfNecessary(
      IPartitionedAggregateResultAcceptor resultAcceptor) {
    // Acceptors that take batch results are returned unchanged. All others are wrapped.
    return resultAcceptor.acceptBatchResults()
        ? resultAcceptor
        : AggregateQueryResultMergerAcceptorWrapper.wrap(resultAcceptor);
  }

  /**
   * Checks that all the group by column of a query are dictionarized.
   *
   * @param query the query whose group by columns will be checked
   * @param databaseSchema the schema to retrieve the fields of the query
   * @throws IxdaRoRuntimeException if one of the group by columns of the query is not
   *     dictionarized
   */
  protected static void checkAllFieldsHaveDictionary(
      final AggregateQuery query, final IDatabaseSchema databaseSchema) {
    final String baseTable = query.getBaseTable();
    // Each group-by path is resolved from the base table. Every undictionarized field is
    // collected, so one error lists them all.
    final List<IDataTableField> undictionarizedFields =
        query.getGroupByFields().stream()
            .map(f -> new ReachableField(baseTable, f.getFieldPath()))
            .map(databaseSchema::getField)
            .filter(Predicate.not(IDataTableField::isDictionarized))
            .toList();
    // A query with no group-by fields always passes.
    if (!undictionarizedFields.isEmpty()) {
      throw new IxdaRoRuntimeException(
          "Cannot use fields "
              + undictionarizedFields
              + " in group by clause because they are not dictionarized.");
    }
  }
}
