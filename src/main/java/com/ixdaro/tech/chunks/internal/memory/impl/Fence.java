package com.ixdaro.tech.chunks.internal.memory.impl;

import com.ixdaro.tech.chunks.internal.memory.IFence;

import java.lang.ref.ReferenceQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fence of the {@link ActiveCollector}. It stays reachable while a thread holds it or while an
 * older fence is reachable (through {@link #setNext}); its {@link PhantomFence} is enqueued once
 * it is unreachable, and then runs the cleaners registered on it.
 */
class Fence implements IFence {

	/** The phantom of this fence, kept in the chain of the collector. */
	final PhantomFence ref;

	/** The younger fence, kept reachable while this one is. */
	private volatile Fence next;

	private final AtomicInteger users = new AtomicInteger();

	Fence(final ReferenceQueue<IFence> queue) {
		this.ref = new PhantomFence(this, queue);
	}

	@Override
	public void acquire() {
		this.users.incrementAndGet();
	}

	@Override
	public void release() {
		if (this.users.decrementAndGet() < 0) {
			this.users.incrementAndGet();
			throw new IllegalStateException("The fence " + this + " was released more often than acquired.");
		}
	}

	/** @param cleaner run once this fence and the older ones are unreachable */
	void register(final Runnable cleaner) {
		this.ref.addCleaner(cleaner);
	}

	/** @param next the fence replacing this one as current fence */
	void setNext(final Fence next) {
		this.next = next;
		this.ref.nextPhantom = next.ref;
	}
}
