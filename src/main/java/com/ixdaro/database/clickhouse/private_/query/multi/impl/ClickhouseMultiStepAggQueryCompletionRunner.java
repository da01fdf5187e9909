/*
 * Runs a multi-step aggregate query on Clickhouse, either blocking the caller or hooked into the
 * caller's CountedCompleter. Both paths build a ClickhouseMultiStepAggQueryTask from the same
 * three fields and submit it through ClickhouseQueryUtil.submitClickhouseTask. run lets
 * DatabaseQueryUtil.runQueryInThreadAndBlock supply the completer and wait, while runAsync
 * attaches the task to the given parent.
 */
package com.ixdaro.database.clickhouse.private_.query.multi.impl;

import com.ixdaro.database.clickhouse.private_.query.ClickhouseQueryUtil;
import com.ixdaro.database.clickhouse.private_.version.ClickhouseDataVersion;
import com.ixdaro.database.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.tech.concurrency.api.ICompletionSync;

import java.util.concurrent.CountedCompleter;

import lombok.AllArgsConstructor;

/**
 * An {@link IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor} that runs queries on
 * Clickhouse with a multi-step algorithm.
 */
@AllArgsConstructor
public class ClickhouseMultiStepAggQueryCompletionRunner
    implements IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor {

  private final ClickhouseDataVersion version;
  private final AggregateRunnableQuery initialRunnableQuery;
  private final IPartitionedAggregateResultAcceptor acceptor;

  @Override
  public ICompletionSync run() {
    return DatabaseQueryUtil.runQueryInThreadAndBlock(
        this::createQueryTask, ClickhouseQueryUtil::submitClickhouseTask);
  }

  @Override
  public void runAsync(final CountedCompleter<?> parentCompleter) {
    final ClickhouseMultiStepAggQueryTask queryTask = createQueryTask(parentCompleter);
    // Raised before submission, so the parent already counts the new child as pending by the time
    // the task can run and report back.
    parentCompleter.addToPendingCount(1);
    ClickhouseQueryUtil.submitClickhouseTask(queryTask);
  }

  /**
   * Shared factory: run passes it as a method reference, and runAsync calls it directly; the
   * completer becomes the task's parent.
   */
  private ClickhouseMultiStepAggQueryTask createQueryTask(CountedCompleter<?> completer) {
    return new ClickhouseMultiStepAggQueryTask(
        completer, version, initialRunnableQuery, this.acceptor);
  }
}
