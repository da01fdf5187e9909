package com.ixdaro.database.clickhouse.private_.query.agg;

import com.ixdaro.database.clickhouse.private_.query.ClickhouseQueryUtil;
import com.ixdaro.database.clickhouse.private_.version.ClickhouseDataVersion;
import com.ixdaro.database.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.tech.concurrency.api.ICompletionSync;

import java.util.concurrent.CountedCompleter;

import lombok.RequiredArgsConstructor;

/**
 * Execute a <b>single</b> aggregate query (i.e.: not a multi-step query, or the step of a multi-step query) on Clickhouse.
 *
 */
@RequiredArgsConstructor
public class ClickhouseAggregatedQueryCompletionRunner implements IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor {

	/**
	 * Version of the DB at the beginning of the query.
	 */
	private final ClickhouseDataVersion version;
	/**
	 * Query to run.
	 */
	private final AggregateRunnableQuery runnableQuery;
	/**
	 * Object that will receive the query result.
	 */
	private final IPartitionedAggregateResultAcceptor acceptor;

	@Override
	public ICompletionSync run() {
		// This blocks the calling thread until the query finishes. It builds the task with the
		// same factory as runAsync.
		return DatabaseQueryUtil.runQueryInThreadAndBlock(this::createQueryTask, ClickhouseQueryUtil::submitClickhouseTask);
	}

	@Override
	public void runAsync(CountedCompleter<?> parentCompleter) {
		final ClickhouseAggregatedQueryTask queryTask = createQueryTask(parentCompleter);
		// The pending count is raised before submission, so the parent cannot complete while this
		// task is still queued or running. The task's own completion later releases that count.
		parentCompleter.addToPendingCount(1);
		ClickhouseQueryUtil.submitClickhouseTask(queryTask);
	}

	/**
	 * The given parent becomes the task's completer and is notified when the task and all its
	 * children finish.
	 */
	private ClickhouseAggregatedQueryTask createQueryTask(CountedCompleter<?> parent) {
		return new ClickhouseAggregatedQueryTask(parent, this.version, this.runnableQuery, this.acceptor);
	}
}
