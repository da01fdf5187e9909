/*
 * Builds fork-join tasks that read the rows of a JDBC result set into partitioned aggregate
 * results. The factory holds what every conversion shares: the reader factory, the result model,
 * the runnable query, the acceptor, the log text and the statistics. create makes one
 * ConversionTask per result set. In that task, advanceInResult moves the result set to its next
 * row, and appendResult builds column readers over it and passes them to doAppend. The result set
 * is closed when the task completes, whether normally or exceptionally.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.internal.query.AggregateQueryResultStats;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.QueryErrorHandling;
import com.ixdaro.database.internal.query.resultconverter.AResultToAggregateQueryResultConverterTask;
import com.ixdaro.database.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedAggregatedElement;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultColumn;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.function.Supplier;

import lombok.Getter;

/**
 * Converts the result sets of an aggregate query into the aggregate results of the query engine.
 * The result set holds the grouping fields of the query then the columns of its aggregates, in
 * the order of the {@link SqlResultModel}.
 */
@Getter
public class ResultSetToAggregateQueryResultConverterTaskFactory {

  private final IResultSetReaderFactory readerFactory;
  private final SqlResultModel resultModel;
  private final AggregateRunnableQuery runnableQuery;
  private final IPartitionedAggregateResultAcceptor acceptor;
  /**
   * Called here only to build error messages, so the query text is produced only when a failure
   * needs it.
   */
  private final Supplier<String> queryToDisplayInLogs;
  private final AggregateQueryResultStats aggregateQueryResultStats;

  public ResultSetToAggregateQueryResultConverterTaskFactory(
      final IResultSetReaderFactory readerFactory,
      final SqlResultModel resultModel,
      final AggregateRunnableQuery runnableQuery,
      final IPartitionedAggregateResultAcceptor acceptor,
      final Supplier<String> queryToDisplayInLogs,
      final AggregateQueryResultStats aggregateQueryResultStats) {
    this.readerFactory = readerFactory;
    this.resultModel = resultModel;
    this.runnableQuery = runnableQuery;
    this.acceptor = acceptor;
    this.queryToDisplayInLogs = queryToDisplayInLogs;
    this.aggregateQueryResultStats = aggregateQueryResultStats;
  }

  /**
   * @return the task reading the result set into one aggregate result per partition, given to the
   *     acceptor when the task completes
   */
  public CancellableCountedCompleter<Void> create(
      final CancellableCountedCompleter<?> parent, final ResultSet resultSet) {
    return new ConversionTask(parent, resultSet);
  }

  /** Reads the rows of one result set. */
  private final class ConversionTask
      extends AResultToAggregateQueryResultConverterTask<
          SqlResolvedSelectionField, SqlResolvedAggregatedElement, ResultSet> {

    private static final long serialVersionUID = 1L;

    ConversionTask(final CancellableCountedCompleter<?> parent, final ResultSet resultSet) {
      // The chunk size, the size tracker and the partition mapping come from the runnable query;
      // error handling reports failures with the query text from the supplier.
      super(
          parent,
          resultSet,
          resultModel,
          runnableQuery.getQuery().getChunkSize(),
          runnableQuery.getSizeTracker(),
          runnableQuery.getQuery().getPartitioning()::getPartitionId,
          acceptor,
          new QueryErrorHandling.DisplayQuerySqlErrorHandling(queryToDisplayInLogs),
          aggregateQueryResultStats,
          1024,
          100);
    }

    @Override
    protected void appendResult() {
      final ResultSetMetaData metaData;
      try {
        // The metadata is read once per call and shared by every reader created below.
        metaData = rawResult.getMetaData();
      } catch (final SQLException e) {
        throw new IxdaRoRuntimeException("Failed to read the result of " + queryToDisplayInLogs.get(), e);
      }
      // column is a running offset shared by both loops: selection fields take the first columns
      // in model order, then aggregates take the ones after. For example, fields of 1 and 2
      // columns take offsets 0 and 1–2, and a following 2-column aggregate takes 3 and 4.
      int column = 0;
      final List<IPositionalReader> pointReaders = new ArrayList<>();
      for (final SqlResolvedSelectionField field : resultModel.getSelectionFields()) {
        // A selection field may span several columns; a single reader reads all of them together.
        final List<Integer> columns = columns(column, resultModel.getSqlResultColumn(field).size());
        column += columns.size();
        pointReaders.add(positional(
            readerFactory.createReader(metaData, columns, field.getType(), field.getCustomReaderCreator())));
      }
      final List<IPositionalReader> measureReaders = new ArrayList<>();
      for (final SqlResolvedAggregatedElement aggregate : resultModel.getAggregatedElements()) {
        final List<IPositionalReader> readers = new ArrayList<>();
        // Each result column of an aggregate gets its own reader, and the aggregation then
        // combines these readers into one measure reader.
        for (final SqlResultColumn sqlColumn : resultModel.getSqlResultColumn(aggregate)) {
          readers.add(positional(
              readerFactory.createReader(metaData, List.of(column++), sqlColumn.getType(), null)));
        }
        measureReaders.add(aggregate.getSqlAggregation().transformResultingColumn(readers));
      }
      doAppend(pointReaders, measureReaders);
    }

    @Override
    protected boolean advanceInResult() {
      try {
        // next returns false after the last row, which ends the reading.
        return rawResult.next();
      } catch (final SQLException e) {
        throw new IxdaRoRuntimeException("Failed to read the result of " + queryToDisplayInLogs.get(), e);
      }
    }

    @Override
    protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
      // The result set is closed before the base class's completion runs.
      rawResult.close();
      super.onRegularCompletion(caller);
    }

    @Override
    public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
      try {
        // A close failure is attached to the original failure, so the original is still the one
        // reported.
        rawResult.close();
      } catch (final SQLException e) {
        ex.addSuppressed(e);
      }
      return super.onExceptionalCompletion(ex, caller);
    }

    /** @return a reader of the current row of the result set, whatever the position asked */
    private IPositionalReader positional(final IResultSetReader reader) {
      // The position is ignored, and the reader reads whatever row the result set is on. It is
      // therefore only correct while the result set sits on the row being appended.
      return position -> reader.read(rawResult);
    }
  }

  /**
   * columns(3, 2) gives [3, 4], and a count of 0 gives an empty list.
   */
  private static List<Integer> columns(final int first, final int count) {
    final List<Integer> columns = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      columns.add(first + i);
    }
    return columns;
  }
}
