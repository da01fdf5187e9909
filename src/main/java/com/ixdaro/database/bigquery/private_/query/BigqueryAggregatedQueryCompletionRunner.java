/*
 * Runs an aggregate query for a BigQuery data version and feeds its results to a partitioned
 * acceptor, either blocking or as a child of a caller's CountedCompleter. Both paths build a
 * BigqueryAggregatedQueryTask from the same constructor-fixed fields and submit it through
 * BigqueryQueryUtil.submitBigqueryTask.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.tech.concurrency.api.ICompletionSync;

import java.util.concurrent.CountedCompleter;

public class BigqueryAggregatedQueryCompletionRunner implements IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor {

    private final BigqueryDataVersion version;
    private final AggregateRunnableQuery runnableQuery;
    private final IPartitionedAggregateResultAcceptor acceptor;

    public BigqueryAggregatedQueryCompletionRunner(
            final BigqueryDataVersion version,
            final AggregateRunnableQuery runnableQuery,
            final IPartitionedAggregateResultAcceptor acceptor
    ) {
        this.version = version;
        this.runnableQuery = runnableQuery;
        this.acceptor = acceptor;
    }

    @Override
    public ICompletionSync run() {
        // The shared helper gets the task factory and the BigQuery submitter, supplies the parent
        // completer itself, and returns the completion sync.
        return DatabaseQueryUtil.runQueryInThreadAndBlock(
                this::createQueryTask,
                BigqueryQueryUtil::submitBigqueryTask
        );
    }

    @Override
    public void runAsync(final CountedCompleter<?> parentCompleter) {
        final BigqueryAggregatedQueryTask queryTask = this.createQueryTask(parentCompleter);
        // The pending count is raised before submission so the parent cannot complete before this
        // child reports back.
        parentCompleter.addToPendingCount(1);

        BigqueryQueryUtil.submitBigqueryTask(queryTask);
    }


    /**
     * Builds a new task bound to the given parent on each call.
     */
    BigqueryAggregatedQueryTask createQueryTask(CountedCompleter<?> parent) {
        return new BigqueryAggregatedQueryTask(
                parent,
                this.runnableQuery,
                this.version,
                this.acceptor
        );
    }

}
