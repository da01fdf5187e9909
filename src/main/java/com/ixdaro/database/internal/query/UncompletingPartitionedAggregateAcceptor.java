package com.ixdaro.database.internal.query;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Hands the results of one step of a multi-step query to an acceptor without completing it: the
 * query completes the acceptor itself once every step has run.
 */
@RequiredArgsConstructor
public class UncompletingPartitionedAggregateAcceptor implements IPartitionedAggregateResultAcceptor {

	/** The acceptor of the whole query. */
	@NonNull
	private final IPartitionedAggregateResultAcceptor underlying;

	@Override
	public void onResult(final int partitionId, final IAggregateQueryResult result) {
		this.underlying.onResult(partitionId, result);
	}

	@Override
	public boolean acceptBatchResults() {
		return this.underlying.acceptBatchResults();
	}

	@Override
	public void complete() {
		// The step is done, not the query.
	}

	@Override
	public void completeExceptionally(final Throwable ex) {
		this.underlying.completeExceptionally(ex);
	}
}
