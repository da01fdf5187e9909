package com.ixdaro.database.internal.query;

import java.time.Duration;
import java.util.concurrent.TimeoutException;

/**
 * Abstract base class of a {@link IAggregateQueryBuilder.IAggregateQueryRunnerWithTimeout}.
 *
 * @param <QueryRunnerT> - The type of the {@link AHasAggregatedRunnableQuery} that will be used to
 *     launch the query
 */
public abstract class AWithTimeoutHasAggregatedRunnableQuery<
				QueryRunnerT extends AHasAggregatedRunnableQuery>
		implements IAggregateQueryBuilder.IAggregateQueryRunnerWithTimeout {

	/** The queryRunner without timeout for the same query (we will need to change its acceptor). */
	protected final QueryRunnerT underlying;
	/** The timeout. */
	protected final Duration timeout;

	/**
	 * Constructor.
	 *
	 * @param underlying the underlying query runner without timeout
	 * @param timeout the timeout for the query
	 */
	protected AWithTimeoutHasAggregatedRunnableQuery(
			final QueryRunnerT underlying, final Duration timeout) {
		super();
		this.underlying = underlying;
		this.timeout = timeout;
	}

	/**
	 * Launch the query with a timeout
	 *
	 * @return the result of the query
	 * @throws TimeoutException when the query times out
	 */
	@Override
	public IAggregateQueryResult run() throws TimeoutException {
		// Each run gets a fresh acceptor sharing the underlying runner's size tracker. Metadata is
		// passed as a supplier, so it is read when the acceptor needs it.
		final AggregateQueryResultMergerResultAcceptor acceptor =
				new AggregateQueryResultMergerResultAcceptor(
						this.underlying.sizeTracker, this.underlying::getResultMetadata);

		// Blocks until the query completes; the result is read from the acceptor only after
		// awaitCompletion returns.
		this.withAcceptor(acceptor).run().awaitCompletion();
		return acceptor.getResult();
	}
}
