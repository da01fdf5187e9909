package com.ixdaro.database.internal.view;

import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;

import java.util.concurrent.CountedCompleter;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Hands the results of the aggregate query of a view to the listener of that view, as added
 * aggregates, under a parent task.
 */
@RequiredArgsConstructor
public class ListenerForwardingAggregateResultAcceptor implements IPartitionedAggregateResultAcceptor {

	/** The view. */
	@NonNull
	private final StreamingViewId viewId;

	/** The listener of the view. */
	@NonNull
	private final IAsyncCompositeViewListener listener;

	/** The task under which the listener works. */
	@NonNull
	private final CountedCompleter<?> parent;

	@Override
	public void onResult(final int partitionId, final IAggregateQueryResult result) {
		this.listener.getAggregateListener(this.viewId).aggregatesAddedAsync(this.viewId, partitionId, result, this.parent);
	}

	@Override
	public boolean acceptBatchResults() {
		// Each result is added as it comes.
		return true;
	}

	@Override
	public void complete() {
		// The parent task completes once the query and the listener are done.
	}

	@Override
	public void completeExceptionally(final Throwable ex) {
		this.parent.completeExceptionally(ex);
	}
}
