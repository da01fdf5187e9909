package com.ixdaro.tech.chunks.internal.memory;

/** A fence protects the memory readable by the threads that acquired it from being freed. */
public interface IFence {

	/** Declares a user of the fence. */
	void acquire();

	/** Declares the end of a use of the fence. */
	void release();
}
