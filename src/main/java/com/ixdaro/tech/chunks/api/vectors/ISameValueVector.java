package com.ixdaro.tech.chunks.api.vectors;

/** Marker of the vectors whose components all have the same value. */
public interface ISameValueVector extends IVector {
}
