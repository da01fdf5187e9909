package com.ixdaro.tech.chunks.api.arrays;

/** A writable array used as an aggregation buffer. */
public interface IWritableBuffer extends IWritableArray {
}
