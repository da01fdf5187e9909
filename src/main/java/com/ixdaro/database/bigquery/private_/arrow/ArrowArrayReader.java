/*
 * Wraps another positional reader so that values come back as IVector instances; empty arrays are
 * reported as null, while null checks pass straight through.
 */
package com.ixdaro.database.bigquery.private_.arrow;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ArrowArrayReader implements IPositionalReader {

    private final IPositionalReader arrowReader;

    @Override
    public boolean isNull(final int position) {
        return arrowReader.isNull(position);
    }

    @Override
    public IVector read(final int position) {
        // If the wrapped reader yields anything other than an IVector, this cast throws a
        // ClassCastException.
        final IVector vector = (IVector) arrowReader.read(position);
        // empty arrays are returned as null
        return vector.size() == 0 ? null : vector;
    }
}
