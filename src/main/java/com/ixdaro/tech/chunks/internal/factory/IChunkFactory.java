package com.ixdaro.tech.chunks.internal.factory;

import com.ixdaro.tech.chunks.internal.IChunk;

/** Creates the chunks of a column. */
public interface IChunkFactory<T> {

	/** A new chunk of {@code chunkSize} rows. */
	IChunk<T> create(int chunkSize);
}
