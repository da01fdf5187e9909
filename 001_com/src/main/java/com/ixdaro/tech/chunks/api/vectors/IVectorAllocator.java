package com.ixdaro.tech.chunks.api.vectors;

import com.ixdaro.tech.chunks.api.IAllocationSettings;

/** Allocates vectors for one {@link IAllocationSettings}. */
public interface IVectorAllocator {

	/** The settings of the vectors this allocator creates. */
	IAllocationSettings getAllocationSettings();

	/** Allocates a new vector of {@code length} zero components. */
	IVector allocateNewVector(int length);
}
