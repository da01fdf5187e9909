package com.ixdaro.tech.chunks.internal;

import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;

/** Allocates chunks. */
public interface IChunkAllocator {

	/** A chunk able to hold values of a {@link com.ixdaro.tech.chunks.api.types.Types} code. */
	IChunk<?> allocateChunk(int type, int chunkSize);

	<K> IChunk<K> allocateChunkObject(int chunkSize);

	IChunkBoolean allocateChunkBoolean(int chunkSize, boolean nullable);

	IChunkDouble allocateChunkDouble(int chunkSize, boolean nullable);

	IChunkFloat allocateChunkFloat(int chunkSize, boolean nullable);

	IChunkInteger allocateChunkInteger(int chunkSize, boolean nullable);

	/** A non-nullable int chunk whose rows hold {@code initialValue}. */
	IChunkInteger allocateChunkInteger(int chunkSize, int initialValue);

	IConcurrentChunkInteger allocateConcurrentChunkInteger(int chunkSize, int initialValue);

	IChunkLong allocateChunkLong(int chunkSize, boolean nullable);

	/** A non-nullable long chunk whose rows hold {@code initialValue}. */
	IChunkLong allocateChunkLong(int chunkSize, long initialValue);

	IConcurrentChunkLong allocateConcurrentChunkLong(int chunkSize, long initialValue);

	/** A chunk of ints in [0, 2^order). */
	IChunkPositiveInteger allocateChunkPositiveInteger(int chunkSize, int order);

	/** The allocator of transient (short-lived, on-heap) chunks. */
	IChunkAllocator getTransientAllocator();

	/** The native memory allocator of the off-heap chunks and vectors. */
	INativeMemoryAllocator getNativeMemoryAllocator();
}
