package com.ixdaro.tech.chunks.internal.pool;

import com.ixdaro.tech.core.api.registry.IPluginValue;

import java.util.concurrent.ForkJoinPool;

/** Creates the fork/join pools of the application; registered by key in the registry. */
public interface IPoolFactory extends IPluginValue {

	/**
	 * @param parallelism the number of threads
	 * @param factory the thread factory
	 * @return a new pool
	 */
	ForkJoinPool create(int parallelism, ForkJoinPool.ForkJoinWorkerThreadFactory factory);
}
