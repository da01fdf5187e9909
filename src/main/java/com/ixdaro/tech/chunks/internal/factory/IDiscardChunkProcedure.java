package com.ixdaro.tech.chunks.internal.factory;

/** Called when a chunk is discarded. */
@FunctionalInterface
public interface IDiscardChunkProcedure {

	/** Returns the action freeing what the discarded chunk held. */
	Runnable onChunkDiscarded(int chunkId);
}
