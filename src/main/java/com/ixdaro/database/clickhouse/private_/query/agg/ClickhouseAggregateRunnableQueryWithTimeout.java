/*
 * Binds a fixed timeout to a Clickhouse aggregated query, so that whatever runner the query builds
 * for an acceptor carries that timeout.
 */
package com.ixdaro.database.clickhouse.private_.query.agg;

import com.ixdaro.database.internal.query.AWithTimeoutHasAggregatedRunnableQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;

import java.time.Duration;

public class ClickhouseAggregateRunnableQueryWithTimeout extends AWithTimeoutHasAggregatedRunnableQuery<ClickhouseAggregatedRunnableQuery> {

	public ClickhouseAggregateRunnableQueryWithTimeout(final ClickhouseAggregatedRunnableQuery underlying,
			final Duration timeout) {
		super(underlying, timeout);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(final IPartitionedAggregateResultAcceptor resultAcceptor) {
		// The one-argument withAcceptor of the underlying query passes a null timeout, so this
		// calls the overload that takes the stored one.
		return this.underlying.withAcceptor(resultAcceptor, this.timeout);
	}
}
