package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.vectors.IVectorAllocator;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkAllocator;
import com.ixdaro.tech.chunks.internal.array.allocator.ArrayChunkAllocator;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.DirectBufferAllocator;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;

/**
 * Base of the chunk allocators: transient chunks come from a heap allocator, the others from the
 * subclass, which takes native memory from {@link #memoryAllocator}.
 */
public abstract class AChunkAllocator implements IChunkAllocator {

	/** Allocator of the transient chunks. */
	protected final ArrayChunkAllocator transientAllocator;

	/** Source of the native memory of the chunks. */
	protected final INativeMemoryAllocator memoryAllocator;

	protected AChunkAllocator(final ArrayChunkAllocator transientAllocator,
			final DirectBufferAllocator bufferAllocator,
			final INativeMemoryAllocator memoryAllocator) {
		this.transientAllocator = transientAllocator;
		this.memoryAllocator = memoryAllocator;
	}

	/** Creates the allocator of the vectors of some settings. */
	protected abstract IVectorAllocator createInMemoryVectorAllocator(IAllocationSettings allocationSettings);

	@Override
	public IChunk<?> allocateChunk(final int type, final int chunkSize) {
		return ArrayChunkAllocator.allocateChunk(this, type, chunkSize);
	}

	@Override
	public IChunkAllocator getTransientAllocator() {
		return this.transientAllocator;
	}

	@Override
	public INativeMemoryAllocator getNativeMemoryAllocator() {
		return this.memoryAllocator;
	}

	/** A native memory allocator wrapping the one it is given (see ADirectChunkAllocator.ENABLE_MMAP_TRACKING). */
	public static class TrackerNativeMemoryAllocator implements INativeMemoryAllocator {

		protected final INativeMemoryAllocator underlying;

		public TrackerNativeMemoryAllocator(final INativeMemoryAllocator underlying) {
			this.underlying = underlying;
		}

		@Override
		public long allocateMemory(final long bytes) {
			return this.underlying.allocateMemory(bytes);
		}

		@Override
		public void freeMemory(final long address, final long bytes) {
			this.underlying.freeMemory(address, bytes);
		}
	}
}
