package com.ixdaro.database.sql.internal.jdbc.query.multi;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.multi.MultiStepQueryUtil;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.context.Scope;

import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * An aggregate query run in steps: a preliminary distinct query gives the tuples of values of the
 * splitting fields, then one aggregate query runs per tuple (its condition restricted to it).
 *
 * @param <T> the type of the tasks of the sub-queries
 */
public abstract class AMultiStepAggregateQueryTask<T extends CountedCompleter<?>>
    extends CancellableCountedCompleterWithChildren<Void> {

  private static final long serialVersionUID = 1L;

  /** The result of the preliminary query. */
  public interface PreliminaryQueryResult {

    /** @return the tuples of values of the splitting fields, one per sub-query */
    List<List<Object>> getSlicingTuples();
  }

  /** Creates the task of the preliminary query, which stores its result in the holder. */
  @FunctionalInterface
  public interface IDistinctQueryTaskSupplier {
    CountedCompleter<?> supply(
        CountedCompleter<?> parent, AtomicReference<PreliminaryQueryResult> resultHolder);
  }

  protected final transient ASqlDataVersion version;
  protected final transient AggregateRunnableQuery initialRunnableQuery;
  protected final transient IPartitionedAggregateResultAcceptor acceptor;
  protected final transient List<FieldPath> splitFieldPaths;
  protected transient IDistinctQueryTaskSupplier distinctQueryTaskSupplier;
  protected transient Consumer<CountedCompleter<?>> taskSubmitter;
  protected transient Span span;

  protected AMultiStepAggregateQueryTask(
      final CountedCompleter<?> parent,
      final AggregateRunnableQuery initialRunnableQuery,
      final ASqlDataVersion version,
      final IPartitionedAggregateResultAcceptor acceptor) {
    super(parent);
    this.initialRunnableQuery = initialRunnableQuery;
    this.version = version;
    this.acceptor = acceptor;
    this.splitFieldPaths =
        MultiStepQueryUtil.resolveClusteringFields(initialRunnableQuery.getQuery(), version);
  }

  /** @return the preliminary distinct query */
  protected abstract ComputedQueryWithNamedParameters computePreliminaryQuery();

  /** @return the task of a sub-query, added as a child of this task */
  protected abstract T createSubTask(AggregateRunnableQuery subQuery);

  /** Runs the sub-queries of the result of the preliminary query. */
  protected abstract void processPreliminaryQueryResult(PreliminaryQueryResult preliminaryResult);

  /** @return the span of the query, not started */
  protected SpanBuilder generateSpanBuilder(final String databaseQualifier) {
    return ObservabilityUtil.buildSpanNotStarted(
        Span.current(), ObservabilityUtil.SPAN_MULTI_STEP_QUERY_TASK + " (" + databaseQualifier + ")");
  }

  /** Adds the SQL of a query to the current span. */
  protected void emitObservabilityOnQueryPreparation(final ExecutableQueryWithNamedParameters query) {
    Span.current()
        .setAttribute("sql-query", query.getSql())
        .setAttribute("sql-query-params", query.getParameters().toString());
  }

  /**
   * Submits the preliminary query; once it completes, its result goes to {@link
   * #processPreliminaryQueryResult} and this task completes with the sub-queries.
   */
  protected void computeWithObservability() {
    try (Scope ignored = span.makeCurrent()) {
      final AtomicReference<PreliminaryQueryResult> holder = new AtomicReference<>();
      addToPendingCount(1);
      final CountedCompleter<Void> preliminaryStep =
          new CountedCompleter<>(this) {
            @Override
            public void compute() {
              // completed by the preliminary task
            }

            @Override
            public void onCompletion(final CountedCompleter<?> caller) {
              processPreliminaryQueryResult(holder.get());
            }
          };
      taskSubmitter.accept(distinctQueryTaskSupplier.supply(preliminaryStep, holder));
    }
  }

  /** Completes the acceptor once the preliminary query and every sub-query have finished. */
  @Override
  protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
    super.onRegularCompletion(caller);
    acceptor.complete();
  }

  /** The acceptor learns of the failure before it goes to the parent. */
  @Override
  public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
    acceptor.completeExceptionally(ex);
    return super.onExceptionalCompletion(ex, caller);
  }

  /** @return the initial query restricted to the tuples, in at most the allowed sub-queries */
  protected List<AggregateRunnableQuery> computeSubQueries(final PreliminaryQueryResult result) {
    return MultiStepQueryUtil.computeSubQueries(
        version.getDatabaseSettings().maxSubQueriesAllowedInMultiStepQuery(),
        initialRunnableQuery,
        splitFieldPaths,
        result.getSlicingTuples());
  }
}
