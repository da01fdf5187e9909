/*
 * Converts a ClickHouse response into aggregate query results as a counted-completer task.
 * appendResult builds one positional reader for each selected field and one for each aggregated
 * element, all reading the current row of the response's binary reader, then hands them to
 * doAppend. advanceInResult moves that shared reader one row at a time, so appendResult must run
 * before it. The response is closed when the task completes, whether normally or with an
 * exception.
 */
package com.ixdaro.database.clickhouse.private_.query.result;

import com.ixdaro.database.clickhouse.internal.query.reader.IClickhouseRecordReader;
import com.ixdaro.database.clickhouse.private_.query.ClickhouseResponse;
import com.ixdaro.database.clickhouse.private_.query.agg.ClickhouseRecordSingleReader;
import com.ixdaro.database.internal.query.AggregateQueryResultStats;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.QueryErrorHandling;
import com.ixdaro.database.internal.query.resultconverter.AResultToAggregateQueryResultConverterTask;
import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedAggregatedElement;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultColumn;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.partitioning.internal.IPartitionMapper;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Response-side half of the aggregate pipeline: the inherited task drives the loop and result
 * building.
 */
public class ResponseToAggregateQueryResultConverterTask
    extends AResultToAggregateQueryResultConverterTask<
        SqlResolvedSelectionField, SqlResolvedAggregatedElement, ClickhouseResponse> {

  /**
   * Set by appendResult and shared by every positional reader this task creates.
   */
  private ClickHouseBinaryFormatReader clickhouseCursor;

  public ResponseToAggregateQueryResultConverterTask(
      CancellableCountedCompleter<?> parent,
      SqlResultModel resultModel,
      int resultChunkSize,
      Supplier<? extends IRetrievalResultTracker> trackerSupplier,
      IPartitionMapper resultPartitionMapper,
      ClickhouseResponse response,
      IPartitionedAggregateResultAcceptor acceptor,
      QueryErrorHandling errorHandling,
      AggregateQueryResultStats stats) {
    // The two literal numbers are passed to the inherited task; their meaning is defined there.
    super(
        parent,
        response,
        resultModel,
        resultChunkSize,
        trackerSupplier,
        resultPartitionMapper,
        acceptor,
        errorHandling,
        stats,
        1024,
        100);
  }

  /**
   * Closes the response before the inherited completion runs.
   */
  @Override
  protected void onRegularCompletion(CountedCompleter<?> caller)
      throws Throwable {
    cleanup();
    super.onRegularCompletion(caller);
  }

  /**
   * Also closes the response on failure, so an error in the inherited pipeline does not leave it
   * open.
   */
  @Override
  public boolean onExceptionalCompletion(
      Throwable ex, CountedCompleter<?> caller) {
    cleanup();
    return super.onExceptionalCompletion(ex, caller);
  }

  /**
   * The closed check lets the close step run in either completion path without closing the
   * response twice.
   */
  private void cleanup() {
    if (!rawResult.isClosed()) {
      rawResult.close();
    }
  }

  /**
   * The result model passed to the constructor is an SqlResultModel, so this cast matches it.
   */
  @Override
  public SqlResultModel getResultModel() {
    return (SqlResultModel) super.getResultModel();
  }

  @Override
  protected void appendResult() {
    // Reads the response schema once, to build all readers below.
    final ResponseReaderFactory readerFactory = new ResponseReaderFactory(rawResult);
    // Stored before any reader is built, because each reader captures this same instance.
    this.clickhouseCursor = rawResult.getReader();

    // One point reader per selection field, in selection order.
    final List<IPositionalReader> pointReaders =
        getResultModel().getSelectionFields().stream()
            .map(f -> resolvePointReader(readerFactory, f))
            .toList();
    // One measure reader per aggregated element, in the model's order.
    final List<IPositionalReader> measureReaders =
        getResultModel().getAggregatedElements().stream()
            .map(f -> resolveMeasureReader(readerFactory, f))
            .toList();

    // The inherited append loop calls advanceInResult to move rows and reads values through these
    // readers.
    doAppend(pointReaders, measureReaders);
  }

  /**
   * Returns false once the rows are exhausted and moves nothing in that case.
   */
  @Override
  protected boolean advanceInResult() {
    // Null here means appendResult has not run yet.
    if (clickhouseCursor == null) {
      throw new IllegalStateException("");
    }

    // Checked before moving, so the reader is never advanced past the last row.
    final boolean hasNext = clickhouseCursor.hasNext();
    if (hasNext) {
      clickhouseCursor.next();
    }

    return hasNext;
  }

  /**
   * Builds the reader for one grouping field from its single SQL column.
   */
  private IPositionalReader resolvePointReader(
      final ResponseReaderFactory readerFactory, final SqlResolvedSelectionField selectionField) {
    final List<SqlResultColumn> sqlColumns = getResultModel().getSqlResultColumn(selectionField);
    // A selection field that spans several SQL columns (a vector) cannot be a point coordinate in
    // an aggregated result.
    if (sqlColumns.size() > 1) {
      throw new IxdaRoRuntimeException(
          "Cannot retrieve a vectorized selection field in an aggregated query: " + selectionField);
    }
    final SqlResultColumn sqlColumn = sqlColumns.get(0);

    // Uses the field's custom reader creator when it has one.
    final IClickhouseRecordReader reader =
        readerFactory.createReader(
            List.of(sqlColumn.getReference()),
            sqlColumn.getType(),
            ResponseReaderFactory.getCustomReaderCreator(selectionField));

    // Binds the column reader to the shared cursor so each read comes from the current row.
    return new ClickhouseRecordSingleReader(clickhouseCursor, reader);
  }

  /**
   * Builds one measure value from the raw SQL columns of an aggregated element.
   */
  private IPositionalReader resolveMeasureReader(
      ResponseReaderFactory readerFactory, SqlResolvedAggregatedElement aggregatedElement) {
    List<IPositionalReader> readers = resolveMeasureRawReaders(readerFactory, aggregatedElement);
    ISqlAggregation sqlAggregation = aggregatedElement.getSqlAggregation();

    // The aggregation turns its raw column readers into the single reader for the measure.
    return sqlAggregation.transformResultingColumn(readers);
  }

  /**
   * One raw reader per SQL column of the aggregate, in column order, never with a custom creator.
   */
  private List<IPositionalReader> resolveMeasureRawReaders(
      final ResponseReaderFactory readerFactory, final SqlResolvedAggregatedElement agg) {
    final List<SqlResultColumn> sqlColumns = getResultModel().getSqlResultColumn(agg);

    // The list is mutable, unlike the point readers built with toList.
    return sqlColumns.stream()
        .map(
            sqlColumn ->
                readerFactory.createReader(
                    List.of(sqlColumn.getReference()), sqlColumn.getType(), null))
        .map(reader -> (IPositionalReader) new ClickhouseRecordSingleReader(clickhouseCursor, reader))
        .collect(Collectors.toList());
  }
}
