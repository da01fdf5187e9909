package com.ixdaro.tech.chunks.internal.vectors.direct.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.chunks.internal.vectors.impl.AVectorAllocator;

/** Allocates vectors in native memory, each in a block of its own. */
public abstract class ADirectVectorAllocator extends AVectorAllocator {

	protected final INativeMemoryAllocator memoryAllocator;

	/** {@link Types} code of the components. */
	protected final int componentType;

	protected ADirectVectorAllocator(final IAllocationSettings allocationSettings,
			final INativeMemoryAllocator memoryAllocator, final int componentType) {
		super(allocationSettings);
		this.memoryAllocator = memoryAllocator;
		this.componentType = componentType;
	}

	@Override
	public IVector allocateNewVector(final int length) {
		return new DirectFixedBlockVector(new DirectBlock(this.componentType, length, this.memoryAllocator), 0, length);
	}

	/** Vectors of ints. */
	public static class DirectIntegerVectorAllocator extends ADirectVectorAllocator {

		public DirectIntegerVectorAllocator(final IAllocationSettings settings, final INativeMemoryAllocator allocator) {
			super(settings, allocator, Types.TYPE_INT);
		}
	}

	/** Vectors of longs. */
	public static class DirectLongVectorAllocator extends ADirectVectorAllocator {

		public DirectLongVectorAllocator(final IAllocationSettings settings, final INativeMemoryAllocator allocator) {
			super(settings, allocator, Types.TYPE_LONG);
		}
	}

	/** Vectors of floats. */
	public static class DirectFloatVectorAllocator extends ADirectVectorAllocator {

		public DirectFloatVectorAllocator(final IAllocationSettings settings, final INativeMemoryAllocator allocator) {
			super(settings, allocator, Types.TYPE_FLOAT);
		}
	}

	/** Vectors of doubles. */
	public static class DirectDoubleVectorAllocator extends ADirectVectorAllocator {

		public DirectDoubleVectorAllocator(final IAllocationSettings settings, final INativeMemoryAllocator allocator) {
			super(settings, allocator, Types.TYPE_DOUBLE);
		}
	}
}
