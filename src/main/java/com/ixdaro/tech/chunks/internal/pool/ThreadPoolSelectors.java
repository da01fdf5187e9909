package com.ixdaro.tech.chunks.internal.pool;

import com.ixdaro.tech.chunks.internal.pool.impl.VallarelPools;
import com.ixdaro.tech.numalib.internal.pool.IThreadPoolSelector;

/** The usual pool selectors: the query pool of the mixed workload pool of a node. */
public final class ThreadPoolSelectors {

	private ThreadPoolSelectors() {
	}

	/** Query pool of the given pool id; any pool (the first) for a negative id. */
	public static final IThreadPoolSelector QUERY_POOL = id -> VallarelPools.getMixedWorkloadPool(toPoolId(id)).getQueryPool();

	private static int toPoolId(final Integer id) {
		return id == null || id < 0 ? 0 : id % VallarelPools.getPoolCount();
	}
}
