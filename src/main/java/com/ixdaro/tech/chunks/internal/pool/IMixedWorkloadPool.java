package com.ixdaro.tech.chunks.internal.pool;

import com.ixdaro.tech.chunks.internal.pool.impl.NamedThread;
import com.ixdaro.tech.chunks.internal.pool.impl.PoolUtil;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;

import java.util.StringJoiner;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicLong;

/** A pair of pools, one for transactions and one for queries, whose threads share a NUMA node. */
public interface IMixedWorkloadPool {

	/** @return the pool running the transactions */
	ForkJoinPool getTransactionPool();

	/** @return the pool running the queries */
	ForkJoinPool getQueryPool();

	/** @return the id of this pool */
	int getPoolId();

	/** @return the NUMA node the threads are bound to, -1 for none */
	int getNumaNode();

	/** Stops both pools. */
	void stop();

	/**
	 * Creates the workers of a mixed workload pool, named {@code prefix-type-pool-worker-N} and
	 * bound to a NUMA node when one is given.
	 */
	class VallarelWorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory {

		private final String name;
		private final int numaNode;
		private final AtomicLong threadCount = new AtomicLong();

		/**
		 * @param prefix prefix of the thread names
		 * @param type kind of work of the pool (transaction, query)
		 * @param numaNode the NUMA node of the threads, -1 for none
		 */
		public VallarelWorkerThreadFactory(final String prefix, final String type, final int numaNode) {
			this.name = prefix + "-" + type + (numaNode >= 0 ? "-" + numaNode : "");
			this.numaNode = numaNode;
		}

		@Override
		public ForkJoinWorkerThread newThread(final ForkJoinPool pool) {
			final String threadName = new StringJoiner("-").add(this.name).add(PoolUtil.POOL_ALIAS)
					.add(PoolUtil.WORKER_ALIAS).add(String.valueOf(this.threadCount.getAndIncrement())).toString();
			final int node = this.numaNode;
			return new NamedThread(pool, threadName) {
				@Override
				protected void onStart() {
					super.onStart();
					if (node >= 0) {
						IPlatform.CURRENT_PLATFORM.setNumaNode(node);
					}
				}
			};
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "[name=" + this.name + ", numaNode=" + this.numaNode + "]";
		}
	}
}
