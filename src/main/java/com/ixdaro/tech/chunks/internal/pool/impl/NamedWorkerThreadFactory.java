/*
 * Creates NamedThread workers for a ForkJoinPool and names each "<name>-pool-worker-<n>", where n
 * counts up from 0 for each factory instance. For the name "query", the first two threads are
 * query-pool-worker-0 and query-pool-worker-1.
 */
package com.ixdaro.tech.chunks.internal.pool.impl;

import java.util.StringJoiner;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A {@link ForkJoinPool.ForkJoinWorkerThreadFactory} that would spawn {@link NamedThread named threads}.
 */
public class NamedWorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory {

    protected final String name;

    /**
     * getAndIncrement gives each concurrent newThread call a distinct number.
     */
    protected final AtomicLong threadCount;

    public NamedWorkerThreadFactory(String name) {
        this.name = name;
        this.threadCount = new AtomicLong();
    }

    @Override
    public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
        final String threadName = new StringJoiner("-")
                .add(this.name)
                .add(PoolUtil.POOL_ALIAS)
                .add(PoolUtil.WORKER_ALIAS)
                .add(String.valueOf(this.threadCount.getAndIncrement()))
                .toString();
        return new NamedThread(pool, threadName);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[name="+this.name + "]";
    }
}
