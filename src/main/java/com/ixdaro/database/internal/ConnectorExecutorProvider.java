/*
 * Holds one process-wide pair of thread pools for connector query work: a fork-join pool built by
 * the "MONITORED_POOL" pool factory and a cached thread pool for plain Executor use. The single
 * instance is created when the class is initialised, so both pools exist from the first use of
 * INSTANCE.
 */
package com.ixdaro.database.internal;

import com.ixdaro.tech.chunks.internal.pool.impl.PoolFactoryPlugin;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.util.NamedThreadFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

/**
 * Provides an Executor or a ForkJoinPool to be used for query processing by the Connector.
 */
public class ConnectorExecutorProvider {

	public static final ConnectorExecutorProvider INSTANCE = new ConnectorExecutorProvider();

	private static final String DIRECT_QUERY_QUALIFIER = "directquery-";
	private static final String FJP_SUFFIX = "-fjp";
	private static final String EXECUTOR_SUFFIX = "-sql";

	private final ForkJoinPool threadPool;
	private final ExecutorService executorService;

	private ConnectorExecutorProvider() {
		// Plain concatenation, giving "ixdaro-directquery--fjp".
		final String threadPoolName =
				"ixdaro-"
						+ DIRECT_QUERY_QUALIFIER
						+ FJP_SUFFIX;

		this.threadPool =
				PoolFactoryPlugin.getFactory("MONITORED_POOL")
						.create(
								threadPoolName,
								-1);

		final String executorName =
				DIRECT_QUERY_QUALIFIER
						+ EXECUTOR_SUFFIX;

		// A cached pool starts threads on demand and reuses idle ones, so it has no fixed size;
		// threads are named through the factory with "directquery--sql".
		this.executorService =
				Executors.newCachedThreadPool(new NamedThreadFactory(executorName));
	}

	public ForkJoinPool getForkJoinPool() {
		return this.threadPool;
	}

	/**
	 * Reports the fork-join pool's parallelism.
	 */
	public int getQueryParallelism() {
		return this.threadPool.getParallelism();
	}

	public Executor getExecutor() {
		return this.executorService;
	}

	/**
	 * Tasks go to the fork-join pool, not to the cached executor.
	 */
	public void submitTask(final ForkJoinTask<?> task) {
		ConcurrencyUtils.submitInPool(getForkJoinPool(), task);
	}

}
