package com.ixdaro.tech.partitioning.internal;

import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.chunks.internal.pool.impl.VallarelPools;

import java.io.Serializable;

/** Functional interface to select a numa node as a function of the partition of the calling cursor. */
public interface INumaNodeSelector extends Serializable {

	/**
	 * @return A NUMA node selector that uses the partition id as the NUMA node.
	 */
	static INumaNodeSelector identity() {
		// The lambda can be serialized because its target type extends Serializable.
		return partitionId -> partitionId;
	}

	/**
	 * @param partitionId
	 *            Id of the partition
	 * @return The NUMA node to use when iterating on this subpart of the partitioned objects
	 */
	int getNumaNode(int partitionId);

	/**
	 * Helper function returning the pool id that should be used for the given NUMA node. The returned value cycles
	 * to avoid accessing a non existing pool.
	 *
	 * @param numaNodeSelector
	 *            A NUMA node selector
	 * @param partitionId
	 *            The partition
	 * @return The id of the pool to use
	 */
	static int getPoolId(final INumaNodeSelector numaNodeSelector, final int partitionId) {
		// The remainder keeps the id below the pool count, e.g. node 5 with 4 pools gives pool 1.
		// Node numbers are expected to be non-negative, as Java's remainder keeps the sign.
		return numaNodeSelector.getNumaNode(partitionId) % VallarelPools.getPoolCount();
	}

	/**
	 * @param numaNodeSelector
	 *            A NUMA node selector
	 * @param partitionId
	 *            The partition
	 * @return The mixed-workload pool of the pool id {@link #getPoolId(INumaNodeSelector, int)} gives
	 */
	static IMixedWorkloadPool getThreadPool(final INumaNodeSelector numaNodeSelector, final int partitionId) {
		return VallarelPools.getMixedWorkloadPool(getPoolId(numaNodeSelector, partitionId));
	}
}
