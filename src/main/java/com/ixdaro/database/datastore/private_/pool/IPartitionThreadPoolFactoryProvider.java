package com.ixdaro.database.datastore.private_.pool;

/**
 * Interface to provide {@link IPartitionThreadPoolFactory} for specified partition ids.
 */
public interface IPartitionThreadPoolFactoryProvider {

	/**
	 * Provide {@link IPartitionThreadPoolFactory} for given partitionId.
	 */
	IPartitionThreadPoolFactory getPoolFactory(int partitionId);
}
