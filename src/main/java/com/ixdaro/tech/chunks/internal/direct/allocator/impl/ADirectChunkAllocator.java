/*
 * Builds chunks and vectors whose primitive data lives in native memory, while object chunks stay
 * on the heap. The constructor hands the parent an array allocator, a direct buffer allocator and
 * a native memory allocator. That native allocator may be wrapped for tracking. Each primitive
 * allocate method then passes the inherited memoryAllocator field to the direct chunk or vector
 * class it builds. The boolean nullable argument chooses between a plain class and its Nullable
 * variant. The initial-value and concurrent overloads build the plain classes directly.
 */
package com.ixdaro.tech.chunks.internal.direct.allocator.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVectorAllocator;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkBoolean;
import com.ixdaro.tech.chunks.internal.IChunkDouble;
import com.ixdaro.tech.chunks.internal.IChunkFloat;
import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IChunkPositiveInteger;
import com.ixdaro.tech.chunks.internal.IConcurrentChunkInteger;
import com.ixdaro.tech.chunks.internal.IConcurrentChunkLong;
import com.ixdaro.tech.chunks.internal.array.allocator.ArrayChunkAllocator;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.DirectBufferAllocator;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkBoolean;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkBooleanNullable;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkDouble;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkDoubleNullable;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkFloat;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkFloatNullable;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkInteger;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkIntegerNullable;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkLong;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkLongNullable;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkPositiveInteger;
import com.ixdaro.tech.chunks.internal.impl.AChunkAllocator;
import com.ixdaro.tech.chunks.internal.impl.ChunkObject;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.ADirectVectorAllocator;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;

/**
 * Implementation of the {@link AChunkAllocator} that stores primitive chunk and vector data in native
 * memory obtained through an {@link INativeMemoryAllocator}.
 */
public abstract class ADirectChunkAllocator extends AChunkAllocator {


	/**
	 * Whether mmapped native memory allocation should be tracked.
	 */
	public static final boolean ENABLE_MMAP_TRACKING = PropertyRegistry.getBoolean(
			IxdaRoProperty.ENABLE_MMAP_TRACKING_PROPERTY, false);


	/**
	 * Creates a new {@link ADirectChunkAllocator} with the given {@link INativeMemoryAllocator}
	 * for offHeap memory allocation.
	 *
	 * @param nativeMemoryAllocator The {@link INativeMemoryAllocator} used to allocate OffHeap memory.
	 */
	protected ADirectChunkAllocator(final INativeMemoryAllocator nativeMemoryAllocator) {
		// ENABLE_MMAP_TRACKING is a static final read from PropertyRegistry once, when the class
		// loads, so changing the property later has no effect on new allocators. When it is true,
		// the caller's allocator is wrapped in a TrackerNativeMemoryAllocator before it reaches
		// the parent; otherwise it is passed through unchanged.
		super(new ArrayChunkAllocator(), new DirectBufferAllocator(),
				ENABLE_MMAP_TRACKING
						? new TrackerNativeMemoryAllocator(nativeMemoryAllocator)
						: nativeMemoryAllocator
		);
	}

	@Override
	public <K> IChunk<K> allocateChunkObject(int chunkSize) {
		// Object chunks hold references, so this is the one allocate method here that builds a
		// heap chunk and never touches memoryAllocator.
		return new ChunkObject<>(chunkSize);
	}

	@Override
	public IChunkBoolean allocateChunkBoolean(int chunkSize, boolean nullable) {
		// The nullable flag picks the class: allocateChunkBoolean(n, true) yields a
		// DirectChunkBooleanNullable and false yields a DirectChunkBoolean. The double, float,
		// integer and long methods below follow the same rule.
		return nullable
			? new DirectChunkBooleanNullable(chunkSize, memoryAllocator)
			: new DirectChunkBoolean(chunkSize, memoryAllocator);
	}

	@Override
	public IChunkDouble allocateChunkDouble(int chunkSize, boolean nullable) {
		return nullable
			? new DirectChunkDoubleNullable(chunkSize, memoryAllocator)
			: new DirectChunkDouble(chunkSize, memoryAllocator);
	}

	@Override
	public IChunkFloat allocateChunkFloat(int chunkSize, boolean nullable) {
		return nullable
			? new DirectChunkFloatNullable(chunkSize, memoryAllocator)
			: new DirectChunkFloat(chunkSize, memoryAllocator);
	}

	@Override
	public IChunkInteger allocateChunkInteger(int chunkSize, boolean nullable) {
		return nullable
			? new DirectChunkIntegerNullable(chunkSize, memoryAllocator)
			: new DirectChunkInteger(chunkSize, memoryAllocator);
	}

	@Override
	public IChunkInteger allocateChunkInteger(int chunkSize, int initialValue) {
		// Overloads taking an initial value have no nullable flag and always build the plain,
		// non-nullable class.
		return new DirectChunkInteger(chunkSize, initialValue, memoryAllocator);
	}

	@Override
	public IConcurrentChunkInteger allocateConcurrentChunkInteger(int chunkSize, int initialValue) {
		// The same DirectChunkInteger class as the initial-value overload is returned here, so it
		// serves as both IChunkInteger and IConcurrentChunkInteger. The long pair below does the
		// same with DirectChunkLong.
		return new DirectChunkInteger(chunkSize, initialValue, memoryAllocator);
	}

	@Override
	public IChunkLong allocateChunkLong(int chunkSize, boolean nullable) {
		return nullable
			? new DirectChunkLongNullable(chunkSize, memoryAllocator)
			: new DirectChunkLong(chunkSize, memoryAllocator);
	}

	@Override
	public IChunkLong allocateChunkLong(int chunkSize, long initialValue) {
		return new DirectChunkLong(chunkSize, initialValue, memoryAllocator);
	}

	@Override
	public IConcurrentChunkLong allocateConcurrentChunkLong(int chunkSize, long initialValue) {
		return new DirectChunkLong(chunkSize, initialValue, memoryAllocator);
	}

	@Override
	public IChunkPositiveInteger allocateChunkPositiveInteger(int chunkSize, int order) {
		// The order argument is passed unchanged to DirectChunkPositiveInteger.
		return new DirectChunkPositiveInteger(chunkSize, order, memoryAllocator);
	}

	@Override
	protected IVectorAllocator createInMemoryVectorAllocator(
			final IAllocationSettings allocationSettings) {
		// The component type is reduced to a content type code, which is matched against four
		// fixed values. Each matching code builds one direct vector allocator (integer, long,
		// float or double) sharing this allocator's memoryAllocator.
		switch (Types.getContentType(allocationSettings.getComponentType())) {
			case 0b11_0000: {
				return new ADirectVectorAllocator.DirectIntegerVectorAllocator(allocationSettings, memoryAllocator);
			}
			case 0b100_0000: {
				return new ADirectVectorAllocator.DirectLongVectorAllocator(allocationSettings, memoryAllocator);
			}
			case 0b101_0000: {
				return new ADirectVectorAllocator.DirectFloatVectorAllocator(allocationSettings, memoryAllocator);
			}
			case 0b110_0000: {
				return new ADirectVectorAllocator.DirectDoubleVectorAllocator(allocationSettings, memoryAllocator);
			}
		}
		// Any code other than the four cases leaves the switch and fails here. Types.toString
		// supplies a readable name for the component type in the message.
		throw new IllegalStateException(
				"Unexpected type: " + Types.toString(allocationSettings.getComponentType()));
	}
}
