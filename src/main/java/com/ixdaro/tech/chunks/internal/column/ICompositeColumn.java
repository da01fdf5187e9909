package com.ixdaro.tech.chunks.internal.column;

import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;

/** A column of tuples that can be read and written. */
public interface ICompositeColumn extends ICompositeReadableColumn, IArrayWriter {
}
