package com.ixdaro.tech.chunks.internal.pool.impl;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ForkJoinWorkerThread;

/** The fork/join pool of the application. */
public class VallarelThreadPool extends ForkJoinPool {

	/**
	 * @param parallelism the number of threads
	 * @param factory the thread factory
	 * @param handler the handler of uncaught exceptions, may be null
	 * @param asyncMode true for FIFO scheduling of forked tasks that are never joined
	 */
	public VallarelThreadPool(final int parallelism, final ForkJoinWorkerThreadFactory factory,
			final Thread.UncaughtExceptionHandler handler, final boolean asyncMode) {
		super(parallelism, factory, handler, asyncMode);
	}

	/**
	 * Starts a task in the pool: forked when the current thread is a worker of this pool,
	 * submitted otherwise.
	 *
	 * @param pool the pool
	 * @param task the task
	 */
	public static void submitOrFork(final ForkJoinPool pool, final ForkJoinTask<?> task) {
		if (Thread.currentThread() instanceof ForkJoinWorkerThread worker && worker.getPool() == pool) {
			task.fork();
		} else {
			pool.submit(task);
		}
	}
}
