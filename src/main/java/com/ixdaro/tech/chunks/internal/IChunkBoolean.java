package com.ixdaro.tech.chunks.internal;

/** A chunk of {@code boolean} values. */
public interface IChunkBoolean extends IChunk<Boolean> {
}
