package com.ixdaro.tech.chunks.internal.memory;

/** Allocates and frees native (off-heap) memory. */
public interface INativeMemoryAllocator {

	/**
	 * @param bytes the size to allocate
	 * @return the address of the allocated memory
	 */
	long allocateMemory(long bytes);

	/**
	 * @param address an address returned by {@link #allocateMemory(long)}
	 * @param bytes the size that was allocated
	 */
	void freeMemory(long address, long bytes);
}
