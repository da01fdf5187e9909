package com.ixdaro.tech.chunks.internal.pool.impl;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import lombok.Data;
import lombok.experimental.UtilityClass;

/**
 * Lombok makes this class final with a private constructor, and its members static.
 */
@UtilityClass
public class PoolUtil {

    /** {@link Logger} for this class */
    private static final Logger LOGGER = TechLoggerConstants.THREADS_LOGGER;
    private static final Logger OLD_LOGGER = Logger.getLogger(PoolUtil.class.getName());

    public static final String POOL_ALIAS = "pool";
    public static final String WORKER_ALIAS = "worker";

    /**
     * Will force the shutdown of a pool if it did not shut down automatically when requested.
     * <p>
     * First calls {@link ExecutorService#shutdownNow() shutdownNow()} on the pool then awaits for
     * its termination. If the pool does not terminate before the given delay, calls again
     * {@link ExecutorService#shutdownNow() shutdownNow()}.
     *
     * @param pool
     *            The pool to shutdown
     * @param delay
     *            A delay before forcing the shutdown
     * @param unit
     *            The time unit of the delay
     */
    protected static void forceShutdownPool(final ExecutorService pool, final long delay, TimeUnit unit) {
        // The first shutdownNow tries to stop running tasks and drops queued ones. The call below
        // repeats it only if the pool is still alive after the delay.
        pool.shutdownNow();
        boolean success = false;
        try {
            success = pool.awaitTermination(delay, unit);
        } catch (final InterruptedException e) {
            LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> "This thread should not have been interrupted.", e);
        }
        if (!success) {
            LoggerSwitcher.info(OLD_LOGGER, LOGGER, () -> ("Pool " + pool + " did not shut down after " + delay + " " + unit + ". Forcing shutdown."));
            pool.shutdownNow();
        }
    }

    /**
     * Creates a named thread pool with no preset number of threads.
     *
     * @param name
     *            The name of the thread pool.
     * @return The new pool
     */
    public static ForkJoinPool namedExecutorService(final String name) {
        // -1 means no preset count; createPoolConfig then uses the processor count.
        return namedExecutorService(name, -1);
    }

    /**
     * Creates a named thread pool with a preset number of threads.
     *
     * @param name
     *            The name of the thread pool.
     * @param nbOfThreads
     *            Maximal number of threads in the pool
     * @return The new pool
     */
    public static ForkJoinPool namedExecutorService(final String name, final int nbOfThreads) {
        final PoolConfig config = createPoolConfig(name, nbOfThreads);
        return new VallarelThreadPool(config.getParallelism(), config.getFactory(), null, false);
    }

    public static PoolUtil.PoolConfig createPoolConfig(String name, int nbOfThreads) {
        final ForkJoinPool.ForkJoinWorkerThreadFactory factory = new NamedWorkerThreadFactory(name);
        int threadCount = IPlatform.CURRENT_PLATFORM.getProcessorCount();
        // Example with 8 processors: 4 gives 4; 0, -1 or 8 give 8; 16 gives 8 and logs a warning.
        if (nbOfThreads > 0 && nbOfThreads < threadCount) {
            threadCount = nbOfThreads;
        } else if (nbOfThreads > threadCount) {
            // too many threads for the pool. Sets to the current number of processors.
            int finalThreadCount = threadCount;
            LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> MessageUtil.formMessage(
                    "Too many threads configured for the pool. Restricted to the max number of processors ({0}) instead of {1}",
                    finalThreadCount, nbOfThreads));
        }
        return new PoolConfig(threadCount, factory);
    }

    /**
     * Lombok generates the constructor for the two final fields, their getters, and equals,
     * hashCode and toString.
     */
    @Data
    public static class PoolConfig {
        protected final int parallelism;
        protected final ForkJoinPool.ForkJoinWorkerThreadFactory factory;
    }
}
