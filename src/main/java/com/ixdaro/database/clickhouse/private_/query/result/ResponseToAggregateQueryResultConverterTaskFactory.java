/*
 * Creates aggregate-result converter tasks, one per ClickHouse response, all sharing the settings
 * fixed at construction: the result model, chunk size, tracker supplier, partition mapper,
 * acceptor and error handling. Only the parent task, the response and the stats object change from
 * one task to the next.
 */
package com.ixdaro.database.clickhouse.private_.query.result;

import com.ixdaro.database.clickhouse.private_.query.ClickhouseResponse;
import com.ixdaro.database.internal.query.AggregateQueryResultStats;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.QueryErrorHandling;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.partitioning.internal.IPartitionMapper;

import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

/**
 * Its fields are set once by the generated constructor and read by every task it creates.
 */
@RequiredArgsConstructor
public class ResponseToAggregateQueryResultConverterTaskFactory {

  private final SqlResultModel resultModel;
  private final int resultChunkSize;
  private final Supplier<? extends IRetrievalResultTracker> trackerSupplier;
  private final IPartitionMapper resultPartitionMapper;
  private final IPartitionedAggregateResultAcceptor acceptor;
  private final QueryErrorHandling errorHandling;

  /**
   * Each task takes ownership of the given response and closes it on completion.
   */
  public ResponseToAggregateQueryResultConverterTask create(
      CancellableCountedCompleter<?> parent,
      ClickhouseResponse response,
      AggregateQueryResultStats stats) {
    return new ResponseToAggregateQueryResultConverterTask(
        parent,
        resultModel,
        resultChunkSize,
        trackerSupplier,
        resultPartitionMapper,
        response,
        acceptor,
        errorHandling,
        stats);
  }
}
