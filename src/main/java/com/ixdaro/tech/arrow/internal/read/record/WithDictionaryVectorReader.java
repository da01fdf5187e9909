package com.ixdaro.tech.arrow.internal.read.record;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import org.apache.arrow.vector.TinyIntVector;

/**
 * Implementation of {@link ArrowVectorReader} to read a dictionarized {@link ArrowVectorReader}.
 *
 * For each call, the index and then the underlying dictionary vector is first read to retrieve the
 * wanted value.
 */
public class WithDictionaryVectorReader extends ArrowVectorReader {

    /** Index vector on which calls methods are first passed to. */
    protected final TinyIntVector indexVector;

    /** Underlying vector from which values are read. */
    protected final ArrowVectorReader dictionaryVectorReader;

    /**
     * Constructor.
     *
     * @param indexVector Index vector on which calls methods are first passed to.
     * @param dictionaryVectorReader Underlying vector from which values are read.
     */
    public WithDictionaryVectorReader(
            final TinyIntVector indexVector, final ArrowVectorReader dictionaryVectorReader) {
        this.indexVector = indexVector;
        this.dictionaryVectorReader = dictionaryVectorReader;
    }

    @Override
    protected TinyIntVector getUnderlyingVector() {
        // Values are spread over an index vector and a dictionary, so there is no single vector to
        // expose and this always throws.
        throw new IxdaRoRuntimeException("Not supported for dictionarized Fields");
    }

    @Override
    public boolean isNull(final int position) {
        // The index vector is checked first. Because of the short-circuit, getIndex is never
        // reached for a null index slot. A valid index can still point at a null dictionary entry.
        return this.indexVector.isNull(position)
                || this.dictionaryVectorReader.isNull(this.getIndex(position));
    }

    private int getIndex(final int position) {
        // TinyIntVector.get returns a signed byte, which is widened to int here.
        return this.indexVector.get(position);
    }

    @Override
    public Object read(final int position) {
        // Each typed read first maps the position to its dictionary index, then delegates to the
        // dictionary reader at that index. A null index slot reads as null; otherwise null
        // handling is left to the dictionary reader.
        if (this.indexVector.isNull(position)) {
            return null;
        }
        return this.dictionaryVectorReader.read(this.getIndex(position));
    }

    @Override
    public int readInt(final int position) {
        return this.dictionaryVectorReader.readInt(this.getIndex(position));
    }

    @Override
    public boolean readBoolean(final int position) {
        return this.dictionaryVectorReader.readBoolean(this.getIndex(position));
    }

    @Override
    public long readLong(final int position) {
        return this.dictionaryVectorReader.readLong(this.getIndex(position));
    }

    @Override
    public double readDouble(final int position) {
        return this.dictionaryVectorReader.readDouble(this.getIndex(position));
    }

    @Override
    public float readFloat(final int position) {
        return this.dictionaryVectorReader.readFloat(this.getIndex(position));
    }

    @Override
    public IVector readVector(final int position) {
        return this.dictionaryVectorReader.readVector(this.getIndex(position));
    }
}
