package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.internal.query.AggregateQueryResultStats;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;

import java.util.List;
import java.util.function.Supplier;

/**
 * Splits the reading of the result set of an aggregate query into tasks.
 */
public interface IJdbcParsingTaskFactory {

  /** @return the tasks reading the result set into aggregate results given to the acceptor */
  List<ResultSetConversionTask> buildParsingTasks(
      CancellableCountedCompleter<?> parent,
      IPartitionedAggregateResultAcceptor acceptor,
      ResultSetHolder resultSetHolder,
      SqlResultModel resultModel,
      AggregateRunnableQuery runnableQuery,
      Supplier<String> queryToDisplayInLogs,
      AggregateQueryResultStats aggregateQueryResultStats);
}
