package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.internal.query.AggregateQueryResultStats;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.tech.core.api.exceptions.service.NotImplementedException;

import java.sql.ResultSet;
import java.util.function.Supplier;

import lombok.Getter;

/**
 * Converts the result sets of an aggregate query into the aggregate results of the query engine.
 */
@Getter
public class ResultSetToAggregateQueryResultConverterTaskFactory {

  private final IResultSetReaderFactory readerFactory;
  private final SqlResultModel resultModel;
  private final AggregateRunnableQuery runnableQuery;
  private final IPartitionedAggregateResultAcceptor acceptor;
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

  /** Reads the result set into aggregate results given to the acceptor. */
  public void convert(final ResultSet resultSet) {
    // Filling the engine's point aggregate stores needs the aggregation and dictionary API of the
    // query engine, which the JDBC layer does not reach yet.
    throw new NotImplementedException(
        "Reading JDBC aggregate results into the query engine is not available: "
            + queryToDisplayInLogs.get());
  }
}
