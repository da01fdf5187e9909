package com.ixdaro.tech.chunks.internal.vectors.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.vectors.IVectorAllocator;

/**
 * Base implementation of {@link IVectorAllocator}.
 */
public abstract class AVectorAllocator implements IVectorAllocator {

	/** The allocation settings. */
	protected final IAllocationSettings allocationSettings;

	/**
	 * Constructor.
	 *
	 * @param allocationSettings the allocation settings
	 */
	protected AVectorAllocator(IAllocationSettings allocationSettings) {
		// Stored as given; null is not checked here.
		this.allocationSettings = allocationSettings;
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return this.allocationSettings;
	}
}
