package com.ixdaro.database.datastore.private_.pool;

import com.ixdaro.database.datastore.private_.structure.impl.IDatastoreNumaNodeSelector;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * This class allows to find a {@link IMixedWorkloadPool} for a given partition.
 */
@RequiredArgsConstructor
public class PartitionThreadPoolProvider {

  /**
   * The NUMA node selector used to pick the pools.
   */
  @Getter
  private final IDatastoreNumaNodeSelector numaSelector;

  /**
   * Returns the pool in charge of the given partition.
   *
   * @param partitionId The id of the partition
   * @return a mixed workload pool
   */
  public IMixedWorkloadPool getMixedWorkloadPool(int partitionId) {
    // The choice of pool is left to the NUMA node selector held here. This provider keeps no
    // mapping of its own.
    return INumaNodeSelector.getThreadPool(this.numaSelector, partitionId);
  }

}
