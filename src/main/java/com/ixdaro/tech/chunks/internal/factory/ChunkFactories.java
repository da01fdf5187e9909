package com.ixdaro.tech.chunks.internal.factory;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;

/** Factories of the chunks of a column type. */
public final class ChunkFactories {

	private ChunkFactories() {}

	/**
	 * The factory of the chunks holding values of a {@link com.ixdaro.tech.chunks.api.types.Types}
	 * code.
	 *
	 * @param nullableAsDefault unused by the heap chunks, kept for the callers
	 */
	public static IChunkFactory<?> createChunkFactory(final int type, final boolean isTransient,
			final IAllocationSettings allocationSettings, final boolean nullableAsDefault) {
		return new ChunkFactory<>(isTransient, allocationSettings,
				(allocator, settings, chunkSize) -> allocator.allocateChunk(type, chunkSize));
	}
}
