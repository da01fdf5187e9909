package com.ixdaro.tech.chunks.internal.pool;

import com.ixdaro.tech.chunks.internal.pool.impl.NamedWorkerThreadFactory;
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

	/**
	 * @param name the prefix of the names of the pool's threads
	 * @param parallelism the number of threads, or a negative number for one per processor
	 * @return a new pool
	 */
	default ForkJoinPool create(String name, int parallelism) {
		return create(parallelism < 0 ? Runtime.getRuntime().availableProcessors() : parallelism,
				new NamedWorkerThreadFactory(name));
	}

	/**
	 * @param name the prefix of the names of the pool's threads
	 * @return a new pool with one thread per processor
	 */
	default ForkJoinPool create(String name) {
		return create(name, -1);
	}
}
