package com.ixdaro.tech.chunks.internal;

/** A chunk of {@code float} values. */
public interface IChunkFloat extends IChunk<Float> {
}
