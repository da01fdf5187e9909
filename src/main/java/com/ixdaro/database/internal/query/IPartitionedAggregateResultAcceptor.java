package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IPartitionedGenericResultAcceptor;

/**
 * Receives the results of an aggregate query, one per partition.
 */
public interface IPartitionedAggregateResultAcceptor extends IPartitionedGenericResultAcceptor<IAggregateQueryResult> {

	@Override
	void onResult(int partitionId, IAggregateQueryResult result);

	/**
	 * @return whether this acceptor takes many results per partition (and merges them itself);
	 *     by default not, and the runner merges them before handing them over
	 */
	default boolean acceptBatchResults() {
		return false;
	}
}
