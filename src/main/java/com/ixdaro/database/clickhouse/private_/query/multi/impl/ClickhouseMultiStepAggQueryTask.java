/*
 * Executes an aggregate query on Clickhouse in several steps. A preliminary distinct query
 * collects slicing tuples, these become sub-queries, and one ClickhouseAggregatedQueryTask per
 * sub-query is forked as a child of this task. The constructor wires the inherited
 * distinctQueryTaskSupplier and taskSubmitter, and the overrides fill in the steps of
 * AMultiStepAggregateQueryTask. An OpenTelemetry span opened in computeSafely is made current
 * again while sub-tasks are created, and all sub-tasks share the acceptor through a wrapper.
 */
package com.ixdaro.database.clickhouse.private_.query.multi.impl;

import com.ixdaro.database.clickhouse.private_.query.ClickhouseQueryTask;
import com.ixdaro.database.clickhouse.private_.query.ClickhouseQueryUtil;
import com.ixdaro.database.clickhouse.private_.query.ClickhouseResponse;
import com.ixdaro.database.clickhouse.private_.query.agg.ClickhouseAggregatedQueryTask;
import com.ixdaro.database.clickhouse.private_.query.result.ResponseCursor;
import com.ixdaro.database.clickhouse.private_.version.ClickhouseDataVersion;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.UncompletingPartitionedAggregateAcceptor;
import com.ixdaro.database.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.internal.query.runner.DistinctRunnableQuery;
import com.ixdaro.database.sql.internal.jdbc.query.multi.AMultiStepAggregateQueryTask;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.multi.MultiStepQueryUtil;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordReader;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import java.util.List;
import java.util.concurrent.CountedCompleter;

import lombok.Getter;

public class ClickhouseMultiStepAggQueryTask
    extends AMultiStepAggregateQueryTask<ClickhouseAggregatedQueryTask> {

  public ClickhouseMultiStepAggQueryTask(
      CountedCompleter<?> parent,
      ClickhouseDataVersion version,
      AggregateRunnableQuery initialRunnableQuery,
      IPartitionedAggregateResultAcceptor acceptor) {
    super(parent, initialRunnableQuery, version, acceptor);

    // Builds the task for the preliminary distinct query. When its Clickhouse response arrives,
    // the callback turns it into slicing tuples and stores them in preliminaryQueryResult. A
    // failure is reported to acceptor.completeExceptionally rather than thrown.
    this.distinctQueryTaskSupplier =
        (distinctQueryParent, preliminaryQueryResult) -> {
          // prepare the preliminary query
          ComputedQueryWithNamedParameters computedQuery = computePreliminaryQuery();
          ExecutableQueryWithNamedParameters sqlQuery = computedQuery.getQuery();
          // Records the prepared SQL before the task that will run it is created.
          emitObservabilityOnQueryPreparation(sqlQuery);
          // The response callback reads the rows with the result model of a ClickhouseQueryTask,
          // so the supplied task must be of that type or the cast fails.
          return ClickhouseQueryUtil.prepareQueryTask(
              distinctQueryParent,
              version.getConfiguration(),
              computedQuery,
              clickhouseResponse -> {
                // process preliminary results
                final ClickhousePreliminaryQueryResult result =
                    new ClickhousePreliminaryQueryResult(
                        clickhouseResponse,
                        ((ClickhouseQueryTask)
                                distinctQueryTaskSupplier.supply(this, preliminaryQueryResult))
                            .getResultModel());
                preliminaryQueryResult.set(result);
              },
              acceptor::completeExceptionally);
        };
    // Tasks handed to the inherited submitter run through ClickhouseQueryUtil.runClickhouseTask.
    this.taskSubmitter = ClickhouseQueryUtil::runClickhouseTask;
  }

  @Override
  protected void computeSafely() {
    final SpanBuilder spanBuilder = generateSpanBuilder("clickhouse");
    // Kept in a field so that processPreliminaryQueryResult can make this span current later,
    // after the preliminary step.
    this.span = spanBuilder.startSpan();

    computeWithObservability();
  }

  @Override
  protected void processPreliminaryQueryResult(
      AMultiStepAggregateQueryTask.PreliminaryQueryResult preliminaryResult) {
    // Sub-query computation gets its own child span; the forking below runs under the task span
    // instead.
    List<AggregateRunnableQuery> subQueries = computeSubQueriesWithObservability(preliminaryResult);
    // Fork one sub task per sub query
    try (final Scope ignored = span.makeCurrent()) {
      List<ClickhouseAggregatedQueryTask> subTasks =
          subQueries.stream().map(this::createSubTask).toList();
      // Each task was already registered through addChild in createSubTask. Forking inside the
      // scope makes the task span current while the tasks are dispatched.
      ConcurrencyUtils.smartForkAll(subTasks);
    }
  }

  /**
   * Wraps computeSubQueries in a "Clickhouse result Processing" span under the current span. On an
   * exception, the span records it and gets ERROR status, and the same exception is rethrown. The
   * finally block ends the span on every path.
   */
  protected List<AggregateRunnableQuery> computeSubQueriesWithObservability(
      PreliminaryQueryResult preliminaryResult) {
    final Span resultProcessingSpan =
        ObservabilityUtil.buildSpanNotStarted(Span.current(), "Clickhouse result Processing")
            .startSpan();
    try (final Scope ignored = resultProcessingSpan.makeCurrent()) {
      return computeSubQueries(preliminaryResult);
    } catch (Exception ex) {
      resultProcessingSpan.recordException(ex).setStatus(StatusCode.ERROR);
      throw ex;
    } finally {
      resultProcessingSpan.end();
    }
  }

  @Override
  protected ComputedQueryWithNamedParameters computePreliminaryQuery() {
    // Derives a distinct query over splitFieldPaths from the initial query. The version is cast
    // because the inherited field's declared type is wider than ClickhouseDataVersion.
    DistinctRunnableQuery distinctRunnableQuery =
        MultiStepQueryUtil.preparePreliminaryQuery(version, initialRunnableQuery, splitFieldPaths);
    return ClickhouseQueryUtil.compute(
        (ClickhouseDataVersion) version, distinctRunnableQuery.toUnifiedApiQuery());
  }

  @Override
  protected ClickhouseAggregatedQueryTask createSubTask(AggregateRunnableQuery subQuery) {
    // Wrap the acceptor so that the sub tasks do not complete it themselves.
    ClickhouseAggregatedQueryTask task =
        new ClickhouseAggregatedQueryTask(
            this,
            (ClickhouseDataVersion) version,
            subQuery,
            new UncompletingPartitionedAggregateAcceptor(acceptor));
    // Registers the child with this task before the caller forks it.
    addChild(task);
    return task;
  }

  /**
   * Holds the preliminary rows, one list of column values per row, read eagerly at construction.
   */
  private static class ClickhousePreliminaryQueryResult implements PreliminaryQueryResult {

    @Getter private final List<List<Object>> slicingTuples;

    ClickhousePreliminaryQueryResult(
        ClickhouseResponse preliminaryQueryResult, SqlResultModel resultModel) {
      // The whole cursor is copied into lists inside try-with-resources, so the cursor is closed
      // before the object is used.
      try (final ICursor cursor =
          ResponseCursor.fromResponse(preliminaryQueryResult, resultModel, false)) {
        this.slicingTuples = StreamUtil.toStream(cursor).map(IRecordReader::toList).toList();
      }
    }
  }
}
