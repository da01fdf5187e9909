package com.ixdaro.tech.chunks.internal.chunkset;

/** A set of column chunks sharing the same rows. */
public interface IChunkSet {

	/** Whether the chunks were discarded. */
	boolean isDead();
}
