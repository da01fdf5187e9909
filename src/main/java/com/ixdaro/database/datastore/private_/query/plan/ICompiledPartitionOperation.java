package com.ixdaro.database.datastore.private_.query.plan;

import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.select.IPartitionSelector;
import com.ixdaro.tech.records.api.IRecordFormat;

/**
 * Object that is able to describe a partition operation.
 *
 */
public interface ICompiledPartitionOperation {
	/**
	 * Extract only data about partition.
	 *
	 * @param partitioning Store partitioning used.
	 * @param format Format used by the indexed store.
	 * @return An object that summarize the partition operation.
	 */
	IPartitionSelector extractPartitionSelector(IPartitioning partitioning, IRecordFormat format);

	/**
	 * @return Whether it is an end search operation or a navigation operation.
	 */
	boolean isContentOperation();
}
