package com.ixdaro.tech.concurrency.internal.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Creates daemon threads named {@code prefix-N}. */
public class NamedThreadFactory implements ThreadFactory {

	private final String prefix;
	private final AtomicInteger count = new AtomicInteger();

	/** @param prefix the prefix of the thread names */
	public NamedThreadFactory(final String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(final Runnable r) {
		final Thread thread = new Thread(r, this.prefix + "-" + this.count.getAndIncrement());
		thread.setDaemon(true);
		return thread;
	}
}
