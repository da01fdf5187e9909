package com.ixdaro.tech.chunks.internal;

/** A chunk of {@code int} values. */
public interface IChunkInteger extends IChunk<Integer> {
}
