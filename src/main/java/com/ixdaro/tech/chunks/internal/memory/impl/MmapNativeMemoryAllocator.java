/*
 * Native memory comes from the platform's anonymous memory mappings: allocating maps a fresh
 * region and freeing unmaps it.
 */
package com.ixdaro.tech.chunks.internal.memory.impl;

import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;

/** Takes native memory from the platform's anonymous memory mappings. */
public class MmapNativeMemoryAllocator implements INativeMemoryAllocator {

	@Override
	public long allocateMemory(final long bytes) {
		return IPlatform.CURRENT_PLATFORM.mmapAnon(bytes);
	}

	@Override
	public void freeMemory(final long address, final long bytes) {
		// The unmapped length is the caller's byte count, so it must be the size given to
		// allocateMemory for that address.
		IPlatform.CURRENT_PLATFORM.munmap(address, bytes);
	}
}
