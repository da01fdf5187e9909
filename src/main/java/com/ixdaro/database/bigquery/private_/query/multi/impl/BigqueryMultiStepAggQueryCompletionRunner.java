package com.ixdaro.database.bigquery.private_.query.multi.impl;

import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.bigquery.private_.query.BigqueryQueryUtil;
import com.ixdaro.database.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.tech.concurrency.api.ICompletionSync;

import java.util.concurrent.CountedCompleter;

import lombok.RequiredArgsConstructor;

/**
 * Runner for a multi step aggregate query in BigQuery
 */
@RequiredArgsConstructor
public class BigqueryMultiStepAggQueryCompletionRunner implements IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor {

	/** The data version to run the query against. */
	private final BigqueryDataVersion version;

	/** The actual query to run. */
	private final AggregateRunnableQuery initialRunnableQuery;

	/** The receiver of the query results. */
	private final IPartitionedAggregateResultAcceptor acceptor;

	@Override
	public ICompletionSync run() {
		// Creates the task through createQueryTask, submits it with submitBigqueryTask and returns
		// the sync that the helper hands back.
		return DatabaseQueryUtil.runQueryInThreadAndBlock(
				this::createQueryTask,
				BigqueryQueryUtil::submitBigqueryTask);
	}

	@Override
	public void runAsync(final CountedCompleter<?> parentCompleter) {
		final BigqueryMultiStepAggQueryTask queryTask = this.createQueryTask(parentCompleter);
		// Must be called: the parent completer will hold queryTask as a
		// dependency
		parentCompleter.addToPendingCount(1);

		// Submission comes only after the pending count is raised, so the parent cannot complete
		// before this task is registered as its dependency.
		BigqueryQueryUtil.submitBigqueryTask(queryTask);
	}

	/**
	 * Both run and runAsync build the task here, so the blocking and the asynchronous paths run
	 * the same query with the same acceptor.
	 */
	private BigqueryMultiStepAggQueryTask createQueryTask(final CountedCompleter<?> parent) {
		return new BigqueryMultiStepAggQueryTask(parent, this.initialRunnableQuery, this.version, this.acceptor);
	}
}
