package com.ixdaro.tech.chunks.internal;

/** A chunk of {@code double} values. */
public interface IChunkDouble extends IChunk<Double> {
}
