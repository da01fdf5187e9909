/*
 * Presents one IRecordReader as a record block of exactly one row. Each per-row accessor checks
 * the row index and then passes the field index straight to the reader. A reader must be given,
 * through the constructor or setRecord, before any accessor, getRecordFormat or iteration call.
 * setRecord can later replace the reader, so the same block can expose a different record without
 * being rebuilt.
 */
package com.ixdaro.database.datastore.internal.record.impl;

import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.block.ARecordBlock;

import java.util.Iterator;

/**
 * An {@link com.ixdaro.tech.records.api.IRecordBlock} that always contains a single row. It delegates all of its
 * method calls to an {@link IRecordReader}.
 */
public class SingleRowDelegateRecordBlock<T extends IRecordReader> extends ARecordBlock<T> {

    /**
     * Stays null after the no-arg constructor until setRecord is called; every accessor
     * dereferences it.
     */
    protected T recordReader;

    /**
     * Leaves the reader unset, so a call such as getRecordFormat before setRecord throws
     * NullPointerException.
     */
    public SingleRowDelegateRecordBlock() {
    }

    public SingleRowDelegateRecordBlock(final T recordReader) {
        this.setRecord(recordReader);
    }

    /**
     * Set the {@link IRecordReader} that will be backing this {@link SingleRowDelegateRecordBlock}.
     * <p>
     * This method is not thread-safe.
     * </p>
     *
     * @param recordReader the delegate of this {@link SingleRowDelegateRecordBlock}
     */
    public void setRecord(final T recordReader) {
        if (recordReader == null) throw new NullPointerException("Cannot set a null record");
        this.recordReader = recordReader;
    }

    @Override
    public int size() {
        // Fixed at 1, so row 0 is the only valid row index.
        return 1;
    }

    @Override
    public IRecordFormat getRecordFormat() {
        return this.recordReader.getFormat();
    }

    @Override
    public boolean isNull(int row, int fieldIndex) {
        // Checked only when assertions are enabled; otherwise any row value reads the single
        // record.
        assert row == 0;
        return this.recordReader.isNull(fieldIndex);
    }

    @Override
    public Object read(int row, int fieldIndex) {
        assert row == 0;
        return this.recordReader.read(fieldIndex);
    }

    @Override
    public boolean readBoolean(int row, int fieldIndex) {
        assert row == 0;
        return this.recordReader.readBoolean(fieldIndex);
    }

    @Override
    public int readInt(final int row, int fieldIndex) {
        assert row == 0;
        return this.recordReader.readInt(fieldIndex);
    }

    @Override
    public long readLong(final int row, int fieldIndex) {
        assert row == 0;
        return this.recordReader.readLong(fieldIndex);
    }

    @Override
    public double readDouble(final int row, int fieldIndex) {
        assert row == 0;
        return this.recordReader.readDouble(fieldIndex);
    }

    @Override
    public float readFloat(final int row, int fieldIndex) {
        assert row == 0;
        return this.recordReader.readFloat(fieldIndex);
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            // Each iterator() call gets its own flag, so every new iterator yields the reader
            // once.
            boolean returned = false;

            @Override
            public boolean hasNext() {
                return !this.returned;
            }

            @Override
            public T next() {
                this.returned = true;
                // Reads the outer field at call time, so a setRecord made after the iterator was
                // created is seen here.
                return recordReader;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public boolean isImmutable() {
        return true;
    }

    /**
     * Has nothing to do because isImmutable already always reports true.
     */
    @Override
    public void markImmutable() {
    }
}
