package com.ixdaro.tech.chunks.internal.column;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

/** A column of tuples that can be read. */
public interface ICompositeReadableColumn extends IPositionalReader {
}
