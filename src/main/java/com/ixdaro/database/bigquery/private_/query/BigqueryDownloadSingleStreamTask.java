/*
 * Reads one BigQuery Storage stream of Arrow record batches as a child of an aggregated query
 * task, taking the query, acceptor, batch stats collector and result stats from that parent. For
 * each response it checks for interruption, records row count and serialized size, and decodes the
 * batch through an Arrow reader that feeds the converter. It then passes every partition result
 * the converter holds to the acceptor, timing batch extraction and merging into the shared stats.
 * Batch sizes are reported once after the whole stream is read. A tracing span covers the read and
 * ends on either completion, and interruption cancels the stream on the SQL executor.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.bigquery.private_.arrow.ArrowReaderWithConsumer;
import com.ixdaro.database.bigquery.private_.arrow.ArrowRowReader;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.query.AggregateQueryResultStats;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.QueryExceptionUtil;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.google.api.gax.rpc.ServerStream;
import com.google.cloud.bigquery.storage.v1.ArrowRecordBatch;
import com.google.cloud.bigquery.storage.v1.ArrowSchema;
import com.google.cloud.bigquery.storage.v1.ReadRowsResponse;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountedCompleter;

import lombok.Value;

/**
 * Task reading a single Arrow stream of a {@link BigqueryAggregatedQueryTask}.
 *
 * <p>Each batch read from the stream is converted, and the resulting partitioned results are
 * passed to the acceptor of the parent task.
 */
public class BigqueryDownloadSingleStreamTask extends CancellableCountedCompleter<Void> {

  private static final long serialVersionUID = 2020_03_22L;

  private final transient ExecutableQueryWithNamedParameters executableQuery;
  private final transient ServerStream<ReadRowsResponse> stream;
  /**
   * The only instance field not marked transient.
   */
  private final ArrowSchema arrowSchema;
  private final transient IPartitionedAggregateResultAcceptor acceptor;
  private final transient ArrowToAggregateQueryResultConverter arrowConverter;
  private final transient BigqueryAggregatedQueryTask.BatchStatsCollector batchStatsCollector;
  private final transient AggregateQueryResultStats stats;

  /**
   * Created in computeSafely, so it is still null if the task completes exceptionally before
   * computing.
   */
  private transient Span span;

  public BigqueryDownloadSingleStreamTask(
      final BigqueryAggregatedQueryTask parentTask,
      final ServerStream<ReadRowsResponse> readRowsResponseServerStream,
      final ArrowSchema arrowSchema,
      final ArrowToAggregateQueryResultConverter arrowConverter
  ) {
    super(parentTask);
    this.executableQuery =
        parentTask.getComputedQuery().getQuery();
    this.stream = readRowsResponseServerStream;
    this.acceptor = parentTask.getAcceptor();
    this.arrowSchema = arrowSchema;
    this.arrowConverter = arrowConverter;
    this.batchStatsCollector = parentTask.getBatchStatsCollector();
    this.stats = parentTask.getAggregateQueryResultStats();
    // Registered at construction, so an interruption arriving even before computeSafely runs
    // cancels the stream.
    interruptor.registerCallbackOnInterruption(this::createStopDownloadCallback);
  }

  @Override
  protected void computeSafely() {
    this.span = ObservabilityUtil.buildSpanNotStarted(parentSpan, "Arrow stream reading")
        .setAttribute("sql-query", executableQuery.getSql())
        .setAttribute("sql-query-params", executableQuery.getParameters().toString())
        .startSpan();
    try (Scope ignored = this.span.makeCurrent()) {
      doComputeSafely();
    }
  }

  private void doComputeSafely() {
    // Collected locally and reported in one call after the stream ends, so a failed or interrupted
    // read reports no batch stats.
    List<BatchStats> batchStats = new ArrayList<>();
    // The reader hands each decoded batch to the converter, which appends it using the shared
    // stats; try-with-resources closes the reader even when reading fails.
    try (final ArrowRowReader reader = new ArrowReaderWithConsumer(
        arrowBatch -> arrowConverter.appendArrowBatch(arrowBatch, stats),
        arrowSchema
    )) {
      for (final ReadRowsResponse response : stream) {
        // Checked once per response, so cancellation is noticed between batches, not in the middle
        // of one.
        interruptor.checkInterruption();
        batchStats.add(new BatchStats(response.getRowCount(), response.getSerializedSize()));
        long start = System.nanoTime();
        // Only extracting the record batch is timed as row reading; decoding in processRows falls
        // in neither timer.
        final ArrowRecordBatch recordBatch = response.getArrowRecordBatch();
        stats.addRowReadingCpuTime(System.nanoTime() - start);

        reader.processRows(recordBatch);
        start = System.nanoTime();
        // After every batch, all partition results the converter holds go to the parent's
        // acceptor, and that time is counted as aggregate merging.
        arrowConverter
            .getAggregateQueryResultByPartition()
            .forEach(acceptor::onResult);
        stats.addAggregateMergingCpuTime(System.nanoTime() - start);
      }
      batchStatsCollector.report(batchStats);
    } catch (Exception exception) {
      // Any exception from reading, converting or accepting is wrapped together with the
      // executable query.
      throw QueryExceptionUtil.wrapResultProcessingException(executableQuery, exception);
    }
  }

  @Override
  protected void onRegularCompletion(CountedCompleter<?> parentTask) throws Throwable {
    super.onRegularCompletion(parentTask);
    // Ends the span after the superclass handles completion; this path always follows
    // computeSafely, so the span is set.
    span.end();
  }

  @Override
  public boolean onExceptionalCompletion(Throwable exception, CountedCompleter<?> parentTask) {
    // Null when the failure happened before computeSafely created the span.
    if (span != null) {
      span.recordException(exception).setStatus(StatusCode.ERROR).end();
    }
    return super.onExceptionalCompletion(exception, parentTask);
  }

  private void createStopDownloadCallback() {
    // Cancellation is submitted to the executor rather than run inline, so the interrupting thread
    // does not wait for it.
    BigqueryQueryUtil.SQL_EXECUTOR_SERVICE.submit(stream::cancel);
  }

  /**
   * Row count and serialized size of one ReadRowsResponse, as passed to the batch stats collector.
   */
  @Value
  static class BatchStats {

    long rowCount;
    int serializedSizeInBytes;
  }
}
