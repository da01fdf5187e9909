/*
 * Groups four concrete vector allocators for direct chunks, one each for int, long, float and
 * double components. Each nested class adds no members and its constructor only forwards the
 * settings to AVectorAllocator, so everything these allocators do is inherited from that base.
 */
package com.ixdaro.tech.chunks.internal.vectors.direct.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.chunks.internal.vectors.impl.AVectorAllocator;

/** Allocators of the vectors of the direct chunk allocators, one per component type. */
public abstract class ADirectVectorAllocator extends AVectorAllocator {

	/**
	 * Protected, so instances come only from subclasses such as the nested ones; the settings go
	 * straight to the AVectorAllocator constructor.
	 */
	protected ADirectVectorAllocator(final IAllocationSettings allocationSettings) {
		super(allocationSettings);
	}

	/** Vectors of ints. */
	public static class DirectIntegerVectorAllocator extends ADirectVectorAllocator {

		public DirectIntegerVectorAllocator(final IAllocationSettings settings, final INativeMemoryAllocator allocator) {
			super(settings);
		}
	}

	/** Vectors of longs. */
	public static class DirectLongVectorAllocator extends ADirectVectorAllocator {

		public DirectLongVectorAllocator(final IAllocationSettings settings, final INativeMemoryAllocator allocator) {
			super(settings);
		}
	}

	/** Vectors of floats. */
	public static class DirectFloatVectorAllocator extends ADirectVectorAllocator {

		public DirectFloatVectorAllocator(final IAllocationSettings settings, final INativeMemoryAllocator allocator) {
			super(settings);
		}
	}

	/** Vectors of doubles. */
	public static class DirectDoubleVectorAllocator extends ADirectVectorAllocator {

		public DirectDoubleVectorAllocator(final IAllocationSettings settings, final INativeMemoryAllocator allocator) {
			super(settings);
		}
	}
}
