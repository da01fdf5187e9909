package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkAllocator;
import com.ixdaro.tech.chunks.internal.IChunkBinding;
import com.ixdaro.tech.chunks.internal.array.allocator.ArrayChunkAllocator;

/** Entry point of chunk allocation. */
public final class Chunks {

	/** Default number of rows of a chunk (a power of two). */
	public static final int DEFAULT_CHUNK_SIZE = 256;

	/** Share of free rows in a chunk above which it is worth compressing. */
	public static final double CHUNK_GARBAGE_COLLECTION_FACTOR = 0.5;

	private static final ArrayChunkAllocator HEAP_ALLOCATOR = new ArrayChunkAllocator();

	private Chunks() {}

	/** The allocator of the long-lived chunks. */
	public static IChunkAllocator allocator() {
		return HEAP_ALLOCATOR;
	}

	/** The allocator of transient chunks when {@code isTransient}, else {@link #allocator()}. */
	public static IChunkAllocator allocator(final boolean isTransient) {
		return isTransient ? transientAllocator() : allocator();
	}

	/** The allocator of transient (short-lived) chunks. */
	public static IChunkAllocator transientAllocator() {
		return allocator().getTransientAllocator();
	}

	public static double getChunkGarbageCollectionFactor() {
		return CHUNK_GARBAGE_COLLECTION_FACTOR;
	}

	/** A binding copying values from one chunk to another. */
	public static IChunkBinding bind(final IChunk<?> from, final IChunk<?> to) {
		return ChunkBindingCompiler.getBinding(from, to);
	}
}
