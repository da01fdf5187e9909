/*
 * Builds ForkJoin pools whose workers come from a NamedWorkerThreadFactory, with the thread count
 * capped at the platform's processor count, and shuts pools down with a bounded wait.
 * namedExecutorService asks createPoolConfig for the parallelism and factory, then passes both to
 * VallarelThreadPool.
 */
package com.ixdaro.tech.chunks.internal.pool.impl;

import com.ixdaro.tech.numalib.internal.platform.IPlatform;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.UtilityClass;

@UtilityClass
public class PoolUtil {

	private static final Logger LOGGER = Logger.getLogger(PoolUtil.class.getName());
	
	public static final String POOL_ALIAS = "pool";
	public static final String WORKER_ALIAS = "worker";

	/**
	 * Interrupts workers at once, then waits. An interrupt while waiting is logged, and the
	 * thread's interrupt status is restored.
	 */
	protected static void forceShutdownPool(ExecutorService pool, long timeout, TimeUnit unit) {
		pool.shutdownNow();
		// If the wait is interrupted, this stays false, so the second shutdownNow still runs.
		boolean success = false;
		try {
			success = pool.awaitTermination(timeout, unit);
		} catch (InterruptedException e) {
			LOGGER.log(Level.SEVERE, "This thread should not have been interrupted.", e);
			Thread.currentThread().interrupt();
		}
		if (!success) {
			LOGGER.log(Level.INFO, () -> "Pool " + pool + " did not shut down after " + timeout
					+ " " + unit + ". Forcing shutdown.");
			// A second shutdownNow reaches tasks that were started while waiting.
			pool.shutdownNow();
		}
	}

	public static ForkJoinPool namedExecutorService(final String name) {
		// Passing -1 gives one thread per processor, because createPoolConfig treats any count of
		// zero or less that way.
		return namedExecutorService(name, -1);
	}

	public static ForkJoinPool namedExecutorService(final String name, final int nbOfThreads) {
		PoolConfig config = createPoolConfig(name, nbOfThreads);
		return new VallarelThreadPool(config.getParallelism(), config.getFactory(), null, false);
	}

	public static PoolConfig createPoolConfig(final String name, final int nbOfThreads) {
		ForkJoinPool.ForkJoinWorkerThreadFactory factory = new NamedWorkerThreadFactory(name);

		// This value is both the default count and the upper bound.
		int threadCount = IPlatform.CURRENT_PLATFORM.getProcessorCount();

		// Zero or negative means use all processors; larger counts are capped. For example, with
		// 16 processors: -1 gives 16, 4 gives 4, 32 gives 16 plus a warning.
		if (nbOfThreads > 0 && nbOfThreads < threadCount) {
			threadCount = nbOfThreads;
		} else if (nbOfThreads > threadCount) {
			// A requested count equal to the processor count matches neither branch and keeps the
			// same value without a warning. The log message uses {0} and {1} placeholders, filled
			// from the array in order.
			LOGGER.log(Level.WARNING,
					"Too many threads configured for the pool. Restricted to the max number of processors ({0}) instead of {1}",
					new Object[] { threadCount, nbOfThreads });
		}
		return new PoolConfig(threadCount, factory);
	}

	@AllArgsConstructor
	@Getter
	@EqualsAndHashCode
	@ToString
	public static class PoolConfig {
		/**
		 * When built by createPoolConfig, this value never exceeds the processor count.
		 */
		protected final int parallelism;
		protected final ForkJoinPool.ForkJoinWorkerThreadFactory factory;
	}
}
