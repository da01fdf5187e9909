/*
 * Resolves a mixed-workload thread pool for each partition id through the static NUMA selector
 * lookup, using the selector given at construction. The factory method and the provider method
 * share that one lookup.
 */
package com.ixdaro.database.datastore.private_.pool.impl;

import com.ixdaro.database.datastore.private_.pool.IPartitionThreadPoolFactory;
import com.ixdaro.database.datastore.private_.structure.impl.IDatastoreNumaNodeSelector;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;

/**
 * Implement factory to return the appropriate {@link IMixedWorkloadPool} for each partition at construction time.
 * <p>
 * Based on {@link INumaNodeSelector#getThreadPool(INumaNodeSelector, int)}.
 */
public class StoreThreadPoolFactory implements IPartitionThreadPoolFactory {

	/**
	 * Kept unchanged and handed back by getNumaSelector, so callers see the selector that picked
	 * the pools.
	 */
	protected final IDatastoreNumaNodeSelector selector;

	public StoreThreadPoolFactory(final IDatastoreNumaNodeSelector selector) {
		this.selector = selector;
	}

	@Override
	public IMixedWorkloadPool getMixedWorkloadPool(int partitionId) {
		return INumaNodeSelector.getThreadPool(selector, partitionId);
	}

	@Override
	public IMixedWorkloadPool create(int partitionId) {
		// Creating a pool for a partition just delegates to the provider lookup.
		return getMixedWorkloadPool(partitionId);
	}

	@Override
	public IDatastoreNumaNodeSelector getNumaSelector() {
		return this.selector;
	}

}
