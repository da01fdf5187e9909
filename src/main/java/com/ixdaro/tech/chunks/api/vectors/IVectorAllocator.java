package com.ixdaro.tech.chunks.api.vectors;

import com.ixdaro.tech.chunks.api.IAllocationSettings;

/** Allocates vectors for one {@link IAllocationSettings}. */
public interface IVectorAllocator {

	/** The settings of the vectors this allocator creates. */
	IAllocationSettings getAllocationSettings();

	/**
	 * Releases what the allocator keeps for its own use when its thread ends; the vectors it
	 * created stay valid. The allocators keep nothing by default.
	 */
	default void release() {}
}
