package com.ixdaro.database.datastore.private_.query.plan;

/**
 * Object that is able to describe a partition operation.
 *
 */
public interface IPartitionOperation {
	/**
	 * @param id Partition operation id.
	 * @return An object with the essential data about a partition operation.
	 */
	ICompiledPartitionOperation compile(int id);

	/**
	 * @return Cost of the partition selection operation.
	 */
	int getCost();

	/**
	 * @param store Queried store.
	 * @return A summary of the partition operation.
	 */
	String getSummary(IQueriedStore store);
}
