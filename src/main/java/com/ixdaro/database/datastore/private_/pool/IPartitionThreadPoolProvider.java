package com.ixdaro.database.datastore.private_.pool;

import com.ixdaro.database.datastore.private_.structure.impl.IDatastoreNumaNodeSelector;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;

/**
 * Interface to provide an {@link IMixedWorkloadPool} and an {@link IDatastoreNumaNodeSelector} for specified partition ids.
 */
public interface IPartitionThreadPoolProvider {

	/**
	 * Provide {@link IMixedWorkloadPool} for given partitionId.
	 * 
	 * @return the {@link IMixedWorkloadPool} to use for the specified partition.
	 */
	IMixedWorkloadPool getMixedWorkloadPool(int partitionId);

	/**
	 * Get the node selector used to create the {@link IMixedWorkloadPool}.
	 * 
	 * @return this node selector used to create the thread pool
	 */
	IDatastoreNumaNodeSelector getNumaSelector();

}
