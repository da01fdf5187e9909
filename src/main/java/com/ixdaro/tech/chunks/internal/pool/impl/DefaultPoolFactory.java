package com.ixdaro.tech.chunks.internal.pool.impl;

import com.ixdaro.tech.chunks.internal.pool.IPoolFactory;

import java.util.concurrent.ForkJoinPool;

/** Pool factory registered under {@value #KEY}: plain {@link VallarelThreadPool}s. */
public class DefaultPoolFactory implements IPoolFactory {

	/** Key of this factory in the {@link PoolFactoryPlugin}. */
	public static final String KEY = "DEFAULT_POOL";

	@Override
	public String key() {
		return KEY;
	}

	@Override
	public ForkJoinPool create(final int parallelism, final ForkJoinPool.ForkJoinWorkerThreadFactory factory) {
		return new VallarelThreadPool(parallelism, factory, null, false);
	}
}
