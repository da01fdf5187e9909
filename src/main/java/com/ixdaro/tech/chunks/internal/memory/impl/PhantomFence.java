package com.ixdaro.tech.chunks.internal.memory.impl;

import com.ixdaro.tech.chunks.internal.memory.IFence;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.List;

/** Phantom of a {@link Fence}: holds the fence cleaners, and the link to the next phantom. */
class PhantomFence extends PhantomReference<IFence> {

	/** The phantom of the younger fence. */
	volatile PhantomFence nextPhantom;

	private final List<Runnable> cleaners = new ArrayList<>();

	PhantomFence(final IFence fence, final ReferenceQueue<IFence> queue) {
		super(fence, queue);
	}

	synchronized void addCleaner(final Runnable cleaner) {
		this.cleaners.add(cleaner);
	}

	/** @return true once the fence is unreachable (the reference was cleared by the collector) */
	boolean isCollectible() {
		return refersTo(null);
	}

	/** Runs the cleaners registered on the fence, once. */
	void collect() {
		final List<Runnable> toRun;
		synchronized (this) {
			toRun = new ArrayList<>(this.cleaners);
			this.cleaners.clear();
		}
		for (final Runnable cleaner : toRun) {
			cleaner.run();
		}
	}
}
