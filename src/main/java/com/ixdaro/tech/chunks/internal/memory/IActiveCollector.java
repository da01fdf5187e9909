package com.ixdaro.tech.chunks.internal.memory;

/**
 * Frees off-heap memory once no thread can read it: readers hold a fence while they read, and a
 * cleaner registered now runs once every fence acquired before it has been released.
 */
public interface IActiveCollector {

	/** @return the acquired fence, to give back to {@link #releaseFence(Object)} */
	Object acquireFence();

	/** @param fence a fence returned by {@link #acquireFence()} */
	void releaseFence(Object fence);

	/** @param cleaner the action to run once the current readers are gone */
	void register(Runnable cleaner);

	/** Starts the collection threads. */
	void start();

	/** Stops the collection threads. */
	void stop();
}
