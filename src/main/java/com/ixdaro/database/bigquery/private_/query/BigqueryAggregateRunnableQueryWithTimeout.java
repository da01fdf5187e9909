/*
 * Wraps a BigqueryAggregateQueryRunner with a time limit. The superclass stores the runner and the
 * Duration. Attaching a result acceptor forwards both to the runner's timeout-aware withAcceptor.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.internal.query.AWithTimeoutHasAggregatedRunnableQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;

import java.time.Duration;

public class BigqueryAggregateRunnableQueryWithTimeout
        extends AWithTimeoutHasAggregatedRunnableQuery<BigqueryAggregateQueryRunner> {

    /**
     * Constructor.
     *
     * @param underlying the underlying class to set the timeout on
     * @param timeout    the timeout
     */
    public BigqueryAggregateRunnableQueryWithTimeout(
            final BigqueryAggregateQueryRunner underlying,
            final Duration timeout
    ) {
        super(underlying, timeout);
    }

    @Override
    public IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(
            IPartitionedAggregateResultAcceptor resultAcceptor
    ) {
        // The stored timeout is passed along with the acceptor, so the returned runner is built
        // with the limit.
        return this.underlying.withAcceptor(resultAcceptor, this.timeout);
    }

}
