/*
 * Wraps a writable record set so that a columnar transaction can read and update one row in place.
 * Every read, write, add and transfer call is forwarded unchanged to the wrapped set, which acts
 * on the row it was last given. The writer keeps its own copy of that row only to ask the owning
 * transaction whether the row was created in that transaction. Callers must call setRow before
 * reading or writing, because both this object and the wrapped set act on the last row set.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.record.IInPlaceWritableRecordSet;
import com.ixdaro.database.datastore.private_.record.IWritableRecordSet;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * Very simple implementation of {@link IInPlaceWritableRecordSet} using
 * ColumnarRecord. To be used by {@link ColumnarRecordSetTransaction}; not thread safe. Set the
 * row with {@link #setRow(int)} to read or write it.
 *
 */
class ColumnarRecordRowWriter implements IInPlaceWritableRecordSet {

    /** The transaction that owns the writer. */
    private final ColumnarRecordSetTransaction columnarRecordSetTransaction;
    /** The base recordSet that supports in place update. */
    private final IWritableRecordSet inplaceWritableRecordSet;
    /** The index of the row that is written or read. */
    protected int row;

    /**
     * Constructs a new {@link ColumnarRecordRowWriter} wrapping the specified
     * record set.
     * @param columnarRecordSetTransaction the transaction that use the writer.
     * @param inplaceWritableRecordSet the inplace writable record set.
     */
    public ColumnarRecordRowWriter(final ColumnarRecordSetTransaction columnarRecordSetTransaction, final IWritableRecordSet inplaceWritableRecordSet) {
        // The owning transaction is used only to answer isInPlaceWriteCurrentRowSupported for the
        // current row.
        this.columnarRecordSetTransaction = columnarRecordSetTransaction;
        this.inplaceWritableRecordSet = inplaceWritableRecordSet;
    }

    @Override
    public void writeLong(final int position, final long value) {
        // The position is a field position in the record format, not a row; the row is the one
        // last passed to setRow on the wrapped set.
        this.inplaceWritableRecordSet.writeLong(position, value);
    }

    @Override
    public void writeInt(final int position, final int value) {
        this.inplaceWritableRecordSet.writeInt(position, value);
    }

    @Override
    public void writeFloat(final int position, final float value) {
        this.inplaceWritableRecordSet.writeFloat(position, value);
    }

    @Override
    public void writeDouble(final int position, final double value) {
        this.inplaceWritableRecordSet.writeDouble(position, value);
    }

    @Override
    public void writeBoolean(final int position, final boolean value) {
        this.inplaceWritableRecordSet.writeBoolean(position, value);
    }

    @Override
    public void write(final int position, final Object value) {
        this.inplaceWritableRecordSet.write(position, value);
    }

    @Override
    public void addLong(final int position, final long addedValue) {
        // The add methods change the field of the current row through the wrapped set, by the
        // given amount rather than replacing its value.
        this.inplaceWritableRecordSet.addLong(position, addedValue);
    }

    @Override
    public void addInt(final int position, final int addedValue) {
        this.inplaceWritableRecordSet.addInt(position, addedValue);
    }

    @Override
    public void addFloat(final int position, final float addedValue) {
        this.inplaceWritableRecordSet.addFloat(position, addedValue);
    }

    @Override
    public void addDouble(final int position, final double addedValue) {
        this.inplaceWritableRecordSet.addDouble(position, addedValue);
    }

    @Override
    public long readLong(final int position) {
        return this.inplaceWritableRecordSet.readLong(position);
    }

    @Override
    public int readInt(final int position) {
        return this.inplaceWritableRecordSet.readInt(position);
    }

    @Override
    public float readFloat(final int position) {
        return this.inplaceWritableRecordSet.readFloat(position);
    }

    @Override
    public double readDouble(final int position) {
        return this.inplaceWritableRecordSet.readDouble(position);
    }

    @Override
    public boolean readBoolean(final int position) {
        return this.inplaceWritableRecordSet.readBoolean(position);
    }

    @Override
    public Object read(final int position) {
        return this.inplaceWritableRecordSet.read(position);
    }

    @Override
    public Object read(final String fieldName) {
        // A lookup by field name is also forwarded, so field names are resolved by the wrapped
        // set's own format.
        return this.inplaceWritableRecordSet.read(fieldName);
    }

    @Override
    public boolean isNull(final int position) {
        return this.inplaceWritableRecordSet.isNull(position);
    }

    @Override
    public void transfer(final IRecordAcceptor acceptor) {
        // Both transfer variants hand the current row's fields over through the wrapped set,
        // either to an acceptor or into a tuple.
        this.inplaceWritableRecordSet.transfer(acceptor);
    }

    @Override
    public void transfer(final Object[] tuple) {
        this.inplaceWritableRecordSet.transfer(tuple);
    }

    @Override
    public int readHashCode(final int fieldIndex) {
        return this.inplaceWritableRecordSet.readHashCode(fieldIndex);
    }

    @Override
    public IRecordFormat getFormat() {
        return this.inplaceWritableRecordSet.getFormat();
    }

    @Override
    public void setRow(final int row) {
        // The row is stored here and also passed on; the two copies must match, because the
        // wrapped set reads and writes its own copy while the check below uses this one.
        this.row = row;
        this.inplaceWritableRecordSet.setRow(row);
    }

    @Override
    public boolean isInPlaceWriteCurrentRowSupported() {
        // In-place writing is reported as supported only when the owning transaction says the
        // current row was created in it.
        return this.columnarRecordSetTransaction.createdInCurrentTransaction(this.row);
    }

    @Override
    public IRecordReader cloneInPlace() {
        // The clone is made by the wrapped set, so it reflects that set's current row.
        return this.inplaceWritableRecordSet.cloneInPlace();
    }

}
