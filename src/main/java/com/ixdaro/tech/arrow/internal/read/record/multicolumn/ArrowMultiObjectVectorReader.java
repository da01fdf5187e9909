/*
 * Reads one row across several Arrow columns and packs it into a single object vector, one element
 * per column, in the order of the reader list.
 */
package com.ixdaro.tech.arrow.internal.read.record.multicolumn;

import com.ixdaro.tech.arrow.internal.read.record.ArrowVectorReader;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.util.List;

/**
 * Wraps multiple {@link ArrowVectorReader} to output an {@link ObjectVector}
 */
public class ArrowMultiObjectVectorReader extends AArrowMultiColumnVectorReader {

    /**
     * Constructor.
     *
     * @param vectors List of Arrow vectors to read.
     */
    public ArrowMultiObjectVectorReader(final List<ArrowVectorReader> vectors) {
        super(vectors);
    }

    @Override
    public IVector read(final int position) {
        // The array is sized to the column count, so with three readers and position 7, element i
        // holds reader i's value at row 7.
        final Object[] values = new Object[this.vectors.size()];
        for (int i = 0; i < this.vectors.size(); i++) {
            final ArrowVectorReader vector = this.vectors.get(i);
            // The untyped read keeps each column's boxed value, which can be null.
            values[i] = vector.read(position);
        }
        return ArrayVectorUtils.objectVector(values);
    }
}
