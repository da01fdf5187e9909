package com.ixdaro.tech.chunks.internal;

/** Marker of the primitive chunks that record nulls. */
public interface IArrayNullable {
}
