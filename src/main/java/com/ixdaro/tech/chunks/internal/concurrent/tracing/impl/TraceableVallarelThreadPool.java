package com.ixdaro.tech.chunks.internal.concurrent.tracing.impl;

import com.ixdaro.tech.chunks.internal.pool.impl.VallarelThreadPool;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableForkJoinTask;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.logging.Logger;

/**
 * A concrete implementation of {@link VallarelThreadPool} that allocate the Vallarel way but will trace the
 * tasks if they implement {@link CancellableForkJoinTask} or {@link CancellableCountedCompleter}.
 */
public class TraceableVallarelThreadPool extends VallarelThreadPool {

	/**
	 * The logger is named by the simple class name, not the fully qualified one, so logging
	 * configuration must use "TraceableVallarelThreadPool" to turn on the FINE message below.
	 */
	private static final Logger LOGGER = Logger.getLogger(TraceableVallarelThreadPool.class
			.getSimpleName());

	/**
	 * Creates a ForkJoinPool with the given parameters.
	 *
	 * @param parallelism          the parallelism level. For default value, use
	 *                             {@link java.lang.Runtime#availableProcessors}.
	 * @param factory              the factory for creating new threads. For default value,
	 *                             use {@link #defaultForkJoinWorkerThreadFactory}.
	 * @param handler              the handler for internal worker threads that terminate due to
	 *                             unrecoverable errors encountered while executing tasks. For default
	 *                             value, use
	 *                             {@code null}.
	 * @param asyncMode            if true, establishes local first-in-first-out scheduling mode for
	 *                             forked tasks that are never joined. This mode may be more appropriate than default locally stack-based mode in
	 *                             applications in which worker threads only process event-style asynchronous tasks. For default value, use
	 *                             {@code false}.
	 * @throws IllegalArgumentException if parallelism less than or equal to zero, or greater than implementation limit
	 * @throws NullPointerException     if the factory is null
	 * @throws SecurityException        if a security manager exists and the caller is not permitted to modify threads because it does not hold {@link java.lang.RuntimePermission}{@code ("modifyThread")}
	 */
	public TraceableVallarelThreadPool(int parallelism, ForkJoinPool.ForkJoinWorkerThreadFactory factory,
									Thread.UncaughtExceptionHandler handler, boolean asyncMode) {
		super(parallelism, factory, handler, asyncMode);
	}

	@Override
	public <T> ForkJoinTask<T> submit(ForkJoinTask<T> task) {
		// Only tasks that are neither cancellable type are reported, and they are still submitted
		// unchanged. A null task fails here with a NullPointerException from getClass() before it
		// reaches the pool.
		if (!(task instanceof CancellableForkJoinTask) && !(task instanceof CancellableCountedCompleter)) {
			LOGGER.fine("A task of type " + task.getClass().getName() + " is submitted to the pool and will not be traced.");
		}
		// The type check never blocks or wraps a task; every task reaches the parent submit as
		// given.
		return super.submit(task);
	}
}
