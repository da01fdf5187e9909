package com.ixdaro.tech.chunks.internal.thread;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.vectors.IVectorAllocator;

/** A thread keeping its own vector allocators, one per allocation settings. */
public interface IThreadWithChunkAllocator {

	/**
	 * @param allocationSettings the settings
	 * @param isTransient true for the transient allocator
	 * @return the allocator of this thread for these settings, or null
	 */
	IVectorAllocator getVectorAllocator(IAllocationSettings allocationSettings, boolean isTransient);

	/**
	 * @param allocationSettings the settings
	 * @param allocator the allocator of this thread for these settings
	 * @param isTransient true for the transient allocator
	 */
	void setVectorAllocator(IAllocationSettings allocationSettings, IVectorAllocator allocator, boolean isTransient);
}
