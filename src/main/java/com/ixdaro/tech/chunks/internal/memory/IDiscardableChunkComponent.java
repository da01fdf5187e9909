package com.ixdaro.tech.chunks.internal.memory;

import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/** A component storing data in chunks, able to forget one of them. */
public interface IDiscardableChunkComponent extends IInternalMemoryMonitored {

	/**
	 * Detaches a chunk from this component.
	 *
	 * @param chunkId the id of the chunk
	 * @return the action freeing the chunk memory, to run once no reader can use it any more
	 */
	Runnable discardChunk(int chunkId);

	/**
	 * @param chunkId the id of the chunk
	 * @return whether that chunk was discarded
	 */
	boolean isChunkDiscarded(int chunkId);
}
