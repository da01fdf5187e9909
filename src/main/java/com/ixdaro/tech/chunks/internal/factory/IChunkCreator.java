/*
 * Builds one chunk from an allocator, allocation settings and a row count, so that a factory can
 * leave the choice of chunk to a lambda. The int creator here ignores the settings.
 */
package com.ixdaro.tech.chunks.internal.factory;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkAllocator;

/** Creates a chunk with an allocator. */
@FunctionalInterface
public interface IChunkCreator<T> {

	/** Creates non-nullable int chunks. */
	IChunkCreator<Integer> INT_CHUNK_CREATOR =
			(allocator, allocationSettings, chunkSize) -> allocator.allocateChunkInteger(chunkSize, false);

	IChunk<T> create(IChunkAllocator allocator, IAllocationSettings allocationSettings, int chunkSize);
}
