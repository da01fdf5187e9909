package com.ixdaro.tech.arrow.internal.write;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.complex.ListVector;
import org.apache.arrow.vector.types.pojo.FieldType;

/**
 * Abstract class for {@link IArrowVectorFeeder}s feeding the dataVector of the {@link ListVector}.
 */
public abstract class AArrayArrowVectorFeeder implements IArrowVectorFeeder {

    protected final ListVector listVector;

    /** Next position to write to in the data vector of the {@link ListVector}. */
    protected int position = 0;

    /** @return the expected component type of the written vectors. */
    protected abstract int getExpectedType();

    /** Makes sure the buffer can hold at least <code>size</code> elements. */
    protected abstract void initBufferSize(int size);

    /** Copies the content of the given vector into the buffer. */
    protected abstract void transferToBuffer(IVector vector);

    /**
     * Writes the first <code>size</code> elements of the buffer in the data vector, starting at
     * the current position.
     *
     * @return the position following the last written element
     */
    protected abstract int writeInUnderlyingVector(int size);

    protected AArrayArrowVectorFeeder(
            final ListVector listVector, final FieldType underlyingType) {
        this.listVector = listVector;
        // Creates the typed data child of the list vector. Subclasses cast getDataVector() right
        // after super(), so the child must already exist by then.
        this.listVector.addOrGetVector(underlyingType);
    }

    @Override
    public void write(final int index, final Object o) {
        final IVector vector = (IVector) o;
        // Only checked when assertions are enabled. Otherwise a mismatched component type reaches
        // copyTo unchecked.
        assert vector.getComponentType() == this.getExpectedType() : "Wrong vector type : expected type "
                + Types.getTypeString(this.getExpectedType())
                + " and received :"
                + Types.getTypeString(vector.getComponentType());
        final int size = vector.size();
        // The buffer is sized and filled before the list entry is opened.
        this.initBufferSize(size);
        this.transferToBuffer(vector);
        // The elements are written between startNewValue and endValue. endValue records size as
        // the length of this entry.
        this.listVector.startNewValue(index);
        // position keeps growing across writes. For example, sizes 3 then 2 fill data positions 0
        // to 2, then 3 to 4, and leave position at 5.
        this.position = this.writeInUnderlyingVector(size);
        this.listVector.endValue(index, size);
    }

    @Override
    public FieldVector getVector() {
        return this.listVector;
    }

    @Override
    public void reset() {
        // position and the list vector are reset together so that new writes start again at data
        // position 0.
        this.position = 0;
        this.listVector.reset();
    }
}
