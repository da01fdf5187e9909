/*
 * An int chunk in native memory with a zero default and no null flag. It reads and writes exactly
 * as DirectChunkInteger does and only adds the IChunkPositiveInteger type.
 */
package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.chunks.internal.IChunkPositiveInteger;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;

/** Chunk of ints in [0, 2^order) in native memory. */
public class DirectChunkPositiveInteger extends DirectChunkInteger implements IChunkPositiveInteger {

	public DirectChunkPositiveInteger(final int chunkSize, final int order, final INativeMemoryAllocator allocator) {
		super(chunkSize, allocator);
	}
}
