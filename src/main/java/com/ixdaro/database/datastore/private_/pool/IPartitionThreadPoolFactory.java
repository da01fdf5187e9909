package com.ixdaro.database.datastore.private_.pool;

import com.ixdaro.database.datastore.private_.IPartitionContentFactory;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;

/**
 * Interface to return {@link IMixedWorkloadPool} for each partition at construction time.
 * <p>
 * Thread pools are created at partition construction time and not on demand.
 */
public interface IPartitionThreadPoolFactory
		extends IPartitionContentFactory<IMixedWorkloadPool>, IPartitionThreadPoolProvider {
}
