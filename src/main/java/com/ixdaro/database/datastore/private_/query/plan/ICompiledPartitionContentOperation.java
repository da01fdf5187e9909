package com.ixdaro.database.datastore.private_.query.plan;

import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.tech.bitmap.internal.IBitmap;

import java.util.Map;

/**
 * Object that is able to search the matching rows corresponding to a partition operation.
 *
 */
public interface ICompiledPartitionContentOperation extends ICompiledPartitionOperation {
	/**
	 * Search the matching rows of an operation.
	 *
	 * @param partition Partition used.
	 * @param inputRows Input rows to filter.
	 * @param parameters Query parameters.
	 * @return Matching rows.
	 */
	IBitmap search(IStorePartitionView partition, IBitmap inputRows, Map<String, Object> parameters);
}
