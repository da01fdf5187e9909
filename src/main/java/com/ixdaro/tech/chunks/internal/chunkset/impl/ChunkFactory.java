/*
 * Creates chunks of a requested size by passing an allocator, the allocation settings and the size
 * to a stored creator. The allocator is looked up from Chunks on each create call, chosen by the
 * transient flag fixed at construction, so the factory holds no allocator of its own.
 */
package com.ixdaro.tech.chunks.internal.chunkset.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.factory.IChunkCreator;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.impl.Chunks;

/** Chunk factory creating its chunks with the (transient or not) allocator of {@link Chunks}. */
public class ChunkFactory<T> implements IChunkFactory<T> {

	protected final boolean isTransient;

	protected final IAllocationSettings allocationSettings;

	protected final IChunkCreator<T> creator;

	public ChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings,
			final IChunkCreator<T> creator) {
		this.isTransient = isTransient;
		this.allocationSettings = allocationSettings;
		this.creator = creator;
	}

	@Override
	public IChunk<T> create(final int chunkSize) {
		return this.creator.create(Chunks.allocator(this.isTransient), this.allocationSettings, chunkSize);
	}
}
