/*
 * Builds one ResultSetConversionTask that reads the holder's result set. It converts the rows
 * through a converter factory made from the reader factory, the result model, the runnable query,
 * the acceptor, the log supplier and the shared stats.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.internal.query.AggregateQueryResultStats;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;

import java.util.List;
import java.util.function.Supplier;

/**
 * Reads the whole result set in one task.
 */
public class JdbcParsingTaskFactory implements IJdbcParsingTaskFactory {

  /**
   * Protected, like getResultSetConverterTaskFactory, so subclasses can reuse the reader factory
   * when they build their own tasks.
   */
  protected final IResultSetReaderFactory readerFactory;

  public JdbcParsingTaskFactory(final IResultSetReaderFactory readerFactory) {
    this.readerFactory = readerFactory;
  }

  @Override
  public List<ResultSetConversionTask> buildParsingTasks(
      final CancellableCountedCompleter<?> parent,
      final IPartitionedAggregateResultAcceptor acceptor,
      final ResultSetHolder resultSetHolder,
      final SqlResultModel resultModel,
      final AggregateRunnableQuery runnableQuery,
      final Supplier<String> queryToDisplayInLogs,
      final AggregateQueryResultStats aggregateQueryResultStats) {
    // A list of exactly one task, so the calling QueryTask raises its pending count by one and
    // forks it. The result set is passed as a method reference, so it is fetched from the holder
    // only when the supplier is invoked.
    return List.of(
        new ResultSetConversionTask(
            parent,
            resultSetHolder::getResultSet,
            getResultSetConverterTaskFactory(
                resultModel, runnableQuery, acceptor, queryToDisplayInLogs, aggregateQueryResultStats)));
  }

  /** @return the factory of the conversions of the result sets of the query */
  protected ResultSetToAggregateQueryResultConverterTaskFactory getResultSetConverterTaskFactory(
      final SqlResultModel resultModel,
      final AggregateRunnableQuery runnableQuery,
      final IPartitionedAggregateResultAcceptor acceptor,
      final Supplier<String> queryToDisplayInLogs,
      final AggregateQueryResultStats aggregateQueryResultStats) {
    // Every argument is passed through unchanged; this method is the point where subclasses can
    // substitute another converter factory.
    return new ResultSetToAggregateQueryResultConverterTaskFactory(
        readerFactory, resultModel, runnableQuery, acceptor, queryToDisplayInLogs, aggregateQueryResultStats);
  }
}
