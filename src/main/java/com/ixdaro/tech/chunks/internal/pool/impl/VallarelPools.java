package com.ixdaro.tech.chunks.internal.pool.impl;

import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;
import com.ixdaro.tech.numalib.internal.pool.PlacementPolicies;

import java.security.InvalidParameterException;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Management of pools. There are 3 kinds of pools managed here : Transactions pools, Query pools
 * and a common pool. <br>
 * Transaction and query pools are grouped into mixed workload pools, available through
 * {@link #getMixedWorkloadPool(int)}. <br>
 * The common pool is available through {@link #commonPool()}. <br>
 * <br>
 * <b>For placed configuration, the pools have a pool ID that is equal to their NUMA ID, however in
 * free policy configuration, they do not, and will return -1 as NUMA ID.</b>
 */
public final class VallarelPools {

	/** Private constructor. */
	private VallarelPools() {}

	private static final Logger LOGGER = Logger.getLogger(VallarelPools.class.getName());

	/** The number of threads for each of the pools. */
	static final int PARALLELISM;
	/** A common fork join pool when thread placement is not needed. */
	static volatile ForkJoinPool COMMON_POOL;
	/** The mixed workload (query and transactions) pools. */
	static MixedWorkloadPool[] POOLS;
	/**
	 * The policy to use when VALLAREL is running. User can specify it by configuring the
	 * {@link IxdaRoProperty#NUMA_POLICY_PROPERTY} option. Placed policy will bind each thread of
	 * a pool to a certain subset of threads that are located on the same nodes. It means that in a
	 * machine with multiple NUMA only a fraction of threads are used for a given pool.<br>
	 * This is not the case with free policy, as threads in a pool can be located on any of the
	 * node.
	 */
	public static final PlacementPolicies PLACEMENT_POLICY = PlacementPolicies.SELECTED_POLICY;

	/** A service for scheduling tasks. */
	static volatile ScheduledExecutorService SCHEDULER_SERVICE;
	/** The number of threads available for the scheduler. */
	static final int SCHEDULER_SERVICE_SIZE;

	static {
		try {
			int numaNodeCount = IPlatform.CURRENT_PLATFORM.getNUMANodeCount();

			// FREE uses one pool for the whole machine; PLACED uses one pool per NUMA node.
			switch (PLACEMENT_POLICY) {
				case FREE :
					POOLS = new MixedWorkloadPool[1];
					break;
				case PLACED :
					POOLS = new MixedWorkloadPool[numaNodeCount];
					break;
				default :
					throw new InvalidParameterException(
							"ixdaro.pool.policy should either be 'free' or 'placed'");
			}

			String threadCountProperty =
					PropertyRegistry.getString(IxdaRoProperty.POOL_SIZE_PROPERTY);
			// A non-numeric property throws NumberFormatException, which fails class
			// initialisation below.
			int threadCount = threadCountProperty == null
					? IPlatform.CURRENT_PLATFORM.getProcessorCount()
					: Integer.parseInt(threadCountProperty);
			int poolCount = POOLS.length;

			// Integer division drops the remainder. For example, 10 threads over 4 nodes gives 2
			// per pool and leaves 2 threads unused.
			int poolSize = threadCount / poolCount;

			if (threadCount % poolCount != 0) {
				LOGGER.log(Level.WARNING,
						"The number of threads to use per pools ({0}, {1})) is not divisible"
								+ " by the number of NUMA nodes ({2}).The parallelization may not work as"
								+ " well as expected",
						new Object[] { threadCount,
								threadCountProperty == null ? "auto-config" : "user-config",
								poolCount });
			}

			// Never fewer than 2 threads per pool. For example, 4 threads over 8 nodes gives 0,
			// raised to 2.
			PARALLELISM = Math.max(2, poolSize);
			printPoolConfiguration(numaNodeCount, threadCount, poolCount);

			String schedulerSizeProperty =
					PropertyRegistry.getString(IxdaRoProperty.SCHEDULER_SERVICE_SIZE_PROPERTY);
			SCHEDULER_SERVICE_SIZE = schedulerSizeProperty == null ? 1 : Integer
					.parseInt(schedulerSizeProperty);

			LOGGER.info("Will use " + SCHEDULER_SERVICE_SIZE + " threads for the scheduler service.\n"
					+ "This parameter can be tuned using the -Dactiveviam.pool.scheduler.size option.");
		} catch (Throwable e) {
			// Printed here because a failed static initialiser surfaces as
			// ExceptionInInitializerError once, and later accesses only throw
			// NoClassDefFoundError.
			e.printStackTrace();
			throw e;
		}
	}

	private static void printPoolConfiguration(int numaNodeCount, int threadCount, int poolCount) {
		String message = "There are " + numaNodeCount + " NUMA nodes. The chosen NUMA policy is: "
				+ (PLACEMENT_POLICY == PlacementPolicies.PLACED ? "placed" : "free")
				+ ". The chosen total number of threads for queries / transactions is: "
				+ threadCount + ".\n" + "Will use " + poolCount + " ForkJoinPools for queries and "
				+ poolCount + " ForkJoinPools for transactions, with " + PARALLELISM
				+ " threads per pool. A common pool is also created with "
				+ POOLS.length * PARALLELISM + " threads.\n"
				+ "Those parameters can be tuned using the properties "
				+ IxdaRoProperty.NUMA_POLICY_PROPERTY + " and "
				+ IxdaRoProperty.POOL_SIZE_PROPERTY;
		LOGGER.info(message);
	}

	/**
	 * Get the number of pool available on the current platform. A pools is composed of a
	 * {@link #PARALLELISM} number of threads for transactions and query processes.
	 * 
	 * @return the number of available pools
	 */
	public static int getPoolCount() {
		return POOLS.length;
	}

	public static int getMixedWorkloadThreadCount() {
		return POOLS.length * PARALLELISM;
	}

	/**
	 * get the pool corresponding to the given ID. Grants access to query and transaction pools.
	 * 
	 * @param poolId
	 *            ID of the pool you wish to access
	 * @return the pool object
	 */
	public static IMixedWorkloadPool getMixedWorkloadPool(int poolId) {
		// poolId must be in [0, getPoolCount()). Pools are created lazily under the POOLS lock.
		MixedWorkloadPool pool = POOLS[poolId];
		if (pool == null) {
			synchronized (POOLS) {
				pool = POOLS[poolId];
				if (pool == null) {
					pool = new MixedWorkloadPool(poolId);
					POOLS[poolId] = pool;
				}
			}
		}
		return pool;
	}

	/**
	 * Gets the common pool, lazily created.
	 * <p>
	 * The common pool is a unique pool shared among all the subsystems.
	 * 
	 * @return The common pool
	 */
	public static ForkJoinPool commonPool() {
		if (COMMON_POOL == null) {
			synchronized (VallarelPools.class) {
				if (COMMON_POOL == null) {
					// Sized to the total thread count of all mixed workload pools.
					COMMON_POOL = PoolFactoryPlugin.getFactory("MONITORED_POOL")
							.create(POOLS.length * PARALLELISM, new NamedWorkerThreadFactory("ixdaro-common"));
				}
			}
		}
		return COMMON_POOL;
	}

	public static ScheduledExecutorService getSchedulerService() {
		ScheduledExecutorService scheduler;
		// Read the volatile field once, so a concurrent reset cannot make this return null.
		if ((scheduler = SCHEDULER_SERVICE) == null) {
			synchronized (VallarelPools.class) {
				if ((scheduler = SCHEDULER_SERVICE) == null) {
					scheduler = SCHEDULER_SERVICE = Executors.newScheduledThreadPool(
							SCHEDULER_SERVICE_SIZE, new SimpleNamedThreadFactory("ixdaro-scheduler", true));
				}
			}
		}
		return scheduler;
	}

	/**
	 * Force reset the all the pools. Stop all threads in all pools (same as {@link #reset()}).
	 */
	public static void stop() {
		reset();
	}

	/**
	 * Force reset the all the pools. Stop all threads in all pools (same as {@link #stop()}). The
	 * pools are created again on their next access.
	 */
	public static void reset() {
		// Mixed workload pools are stopped under the POOLS lock; the shared pools are stopped
		// under the class lock.
		resetMixedWorkloadPool();

		synchronized (VallarelPools.class) {
			if (COMMON_POOL != null) {
				PoolUtil.forceShutdownPool(COMMON_POOL, 1, TimeUnit.MINUTES);
				COMMON_POOL = null;
			}
		}
		synchronized (VallarelPools.class) {
			if (SCHEDULER_SERVICE != null) {
				PoolUtil.forceShutdownPool(SCHEDULER_SERVICE, 1, TimeUnit.MINUTES);
				// A new scheduler will be created on next access
				SCHEDULER_SERVICE = null;
			}
		}
	}

	public static void resetMixedWorkloadPool() {
		synchronized (POOLS) {
			for (int p = 0, len = POOLS.length; p < len; p++) {
				if (POOLS[p] != null) {
					POOLS[p].stop();
					POOLS[p] = null;
				}
			}
		}
	}

	/**
	 * Class representing a pool with a given number of transaction and query threads. Those threads
	 * share the same affinity.
	 */
	@Getter
	public static class MixedWorkloadPool implements IMixedWorkloadPool {
		/** The pool running the transactions. */
		private final ForkJoinPool transactionPool;
		/** The pool running the queries. */
		private final ForkJoinPool queryPool;
		/** The ID of the pool. */
		private final int poolId;
		/** The affinity of this pool. */
		private final int numaNode;

		/**
		 * Constructor.
		 */
		protected MixedWorkloadPool(final int poolId) {
			// -1 means no NUMA node preference
			final int numaId =
					PLACEMENT_POLICY == PlacementPolicies.PLACED ? poolId : -1;
			// Both pools share the same NUMA id, and -1 under FREE, so their threads get the same
			// affinity.
			transactionPool = PoolFactoryPlugin.getFactory("MONITORED_POOL")
					.create(PARALLELISM, new VallarelWorkerThreadFactory("ixdaro", "transaction", numaId));

			queryPool = PoolFactoryPlugin.getFactory("MONITORED_POOL")
					.create(PARALLELISM, new VallarelWorkerThreadFactory("ixdaro", "query", numaId));

			this.poolId = poolId;
			this.numaNode = numaId;
		}

		@Override
		public void stop() {
			// Waits up to one minute for the two pools to stop.
			ConcurrencyUtils.stopExecutors(1, TimeUnit.MINUTES, queryPool, transactionPool);
		}
	}
}
