package com.ixdaro.tech.chunks.internal;

/** A chunk of non-negative ints below 2^order. */
public interface IChunkPositiveInteger extends IChunkInteger {
}
