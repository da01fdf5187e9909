/*
 * Creates plain threads named "<name>-<n>", where n counts up from 0 for each factory, so "io"
 * yields io-0, io-1 and so on. A thread is marked daemon when the flag is set.
 */
package com.ixdaro.tech.chunks.internal.pool.impl;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A {@link ThreadFactory} that would spawn {@link Thread}.
 */
public class SimpleNamedThreadFactory implements ThreadFactory {

    protected final String name;

    protected final AtomicLong threadCount;
    protected final boolean isDaemon;

    public SimpleNamedThreadFactory(String name, boolean isDeamon) {
        this.name = name;
        this.threadCount = new AtomicLong();
        this.isDaemon = isDeamon;
    }

    @Override
    public Thread newThread(final Runnable r) {
        final String threadName = this.name + "-" + this.threadCount.getAndIncrement();
        Thread t = new Thread(r, threadName);
        // When the flag is false, the thread keeps the daemon status it inherits from the thread
        // that creates it.
        if (this.isDaemon) {
            t.setDaemon(true);
        }
        return t;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[name="+this.name + "]";
    }
}
