package com.ixdaro.database.internal.view;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.internal.query.IAggregateQueryResult;

/**
 * Listener of a streamed aggregate view.
 */
public interface IAggregateViewListener extends ITransactionalViewListener {

	/**
	 * Aggregates were added to the view.
	 *
	 * @param viewId the view
	 * @param partitionId the partition
	 * @param result the added aggregates
	 */
	void aggregatesAdded(StreamingViewId viewId, int partitionId, IAggregateQueryResult result);

	/**
	 * The points matching a condition left the view.
	 *
	 * @param viewId the view
	 * @param partitionId the partition
	 * @param condition the condition on the points
	 */
	void removeWhere(StreamingViewId viewId, int partitionId, ICondition condition);

	/** @return whether this listener takes {@link #removeWhere} events */
	boolean supportConditionalRemoveWhere();
}
