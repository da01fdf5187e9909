package com.ixdaro.tech.arrow.internal.read.record;

import jakarta.annotation.Nullable;

import org.apache.arrow.vector.FieldVector;

/**
 * {@link ArrowVectorReader} which decorates an {@link IPositionalReader}, or an
 * {@link ArrowStringVectorReader} by returning a default value instead of null.
 *
 * A value is only reported as null when the underlying value is null and the default value is
 * null as well.
 */
public class WithDefaultObjectVectorReader extends ArrowVectorReader {

    /** Vector from which values are read. */
    private final ArrowVectorReader reader;

    /** Default value returned instead of null values. */
    @Nullable
    private final Object defaultValue;

    /**
     * Constructor.
     *
     * @param reader Vector from which values are read.
     * @param defaultValue Default value returned instead of null values.
     */
    public WithDefaultObjectVectorReader(
            final ArrowVectorReader reader, @Nullable final Object defaultValue) {
        this.reader = reader;
        this.defaultValue = defaultValue;
    }

    @Override
    public Object read(final int position) {
        // A null default is allowed. It is returned as is, so the position still reads as null.
        if (this.reader.isNull(position)) {
            return this.defaultValue;
        }
        return this.reader.read(position);
    }

    @Override
    public boolean isNull(final int position) {
        // Null only when both the value and the default are null. With a null default this reader
        // reports the same nulls as the wrapped one.
        return this.reader.isNull(position) && this.defaultValue == null;
    }

    @Override
    protected FieldVector getUnderlyingVector() {
        return this.reader.getUnderlyingVector();
    }
}
