package com.ixdaro.tech.chunks.internal.memory;

/** A component storing data in chunks, able to forget one of them. */
public interface IDiscardableChunkComponent {

	/**
	 * Detaches a chunk from this component.
	 *
	 * @param chunkId the id of the chunk
	 * @return the action freeing the chunk memory, to run once no reader can use it any more
	 */
	Runnable discardChunk(int chunkId);
}
