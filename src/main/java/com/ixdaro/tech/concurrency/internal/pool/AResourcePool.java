package com.ixdaro.tech.concurrency.internal.pool;

import com.ixdaro.tech.core.api.registry.IFactory;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pool of reusable resources: {@link #acquire()} takes a free one or creates it,
 * {@link #release} gives it back; beyond the target size released resources are discarded.
 *
 * @param <T> the resource type
 */
public abstract class AResourcePool<T> {

	private final int targetSize;
	private final IFactory<T> factory;
	private final ConcurrentLinkedQueue<T> free = new ConcurrentLinkedQueue<>();
	private final AtomicInteger freeCount = new AtomicInteger();

	/**
	 * @param targetSize most free resources kept
	 * @param factory creates the resources
	 */
	protected AResourcePool(final int targetSize, final IFactory<T> factory) {
		this.targetSize = targetSize;
		this.factory = factory;
	}

	/** @return a free resource, or a new one */
	public T acquire() {
		final T resource = this.free.poll();
		if (resource != null) {
			this.freeCount.decrementAndGet();
			return resource;
		}
		return this.factory.create();
	}

	/** @param resource a resource acquired from this pool */
	public void release(final T resource) {
		if (this.freeCount.incrementAndGet() <= this.targetSize) {
			this.free.add(resource);
		} else {
			this.freeCount.decrementAndGet();
			discard(resource);
		}
	}

	/**
	 * Called for a released resource that is not kept.
	 *
	 * @param resource the resource
	 */
	public abstract void discard(T resource);
}
