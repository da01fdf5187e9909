package com.ixdaro.database.api.query;

import com.ixdaro.tech.records.api.ICursor;

/**
 * Receives the rows of a list or distinct query, as one cursor per partition.
 */
public interface IPartitionedResultAcceptor extends IPartitionedGenericResultAcceptor<ICursor> {

	@Override
	void onResult(int partitionId, ICursor result);
}
