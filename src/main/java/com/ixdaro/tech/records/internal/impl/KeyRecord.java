/*
 * Holds a key as one int coordinate per key field of a KeyRecordFormat, and reads or writes those
 * coordinates by full-record field index. The format's fieldMap turns a field index into a
 * position in the coordinates array, or -1 for fields outside the key; transfer goes the other way
 * through keyFields. Only int reads and writes on key fields succeed, plus long reads. Boolean,
 * float and double access, long writes and all add methods throw UnsupportedOperationException.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecord;
import com.ixdaro.tech.records.private_.encoding.PrimitiveEncoding;

import java.io.Serializable;

import lombok.Getter;

/**
 * Writable key record implementation.
 */
public class KeyRecord extends ARecordReader implements IWritableRecord, Serializable {
    /** Serial version UID. */
    private static final long serialVersionUID = 60113L;

    /** Format. */
    @Getter
    private final KeyRecordFormat format;

    /** Values. */
    private final int[] coordinates;

    /**
     * Constructor.
     *
     * @param format the key record format
     */
    public KeyRecord(final KeyRecordFormat format) {
        this.format = format;
        // Coordinates start at zero and are indexed by key position, not field index; e.g.
        // keyFields {2, 5} give a two-slot array where slot 1 holds field 5.
        this.coordinates = new int[this.format.keyFields.length];
    }

    /**
     * Private constructor used by {@link #copy()}.
     *
     * @param format the key record format
     * @param coordinates the key coordinates
     */
    private KeyRecord(final KeyRecordFormat format, final int[] coordinates) {
        this.format = format;
        this.coordinates = coordinates;
    }

    // Coordinates access

    @Override
    public void transfer(final Object[] tuple) {
        final int[] keyFields = this.format.keyFields;
        for (int i = 0; i < keyFields.length; i++) {
            // Example with keyFields {2, 5} and coordinates {4, 7}: tuple[2] becomes 4 and
            // tuple[5] becomes 7, and other tuple slots are left untouched.
            tuple[keyFields[i]] = this.coordinates[i];
        }
    }

    @Override
    public void transfer(final IRecordAcceptor acceptor) {
        final int[] keyFields = this.format.keyFields;
        for (int i = 0; i < keyFields.length; i++) {
            acceptor.writeInt(keyFields[i], this.coordinates[i]);
        }
    }

    // Copy

    @Override
    public IRecordReader copy() {
        // Cloning the array keeps the copy's coordinates independent of later writes to this
        // record, while the format is shared.
        return new KeyRecord(this.format, this.coordinates.clone());
    }

    // Read

    @Override
    public boolean isNull(final int fieldIndex) {
        // Reports false for every field index, including fields outside the key, which read
        // returns as null.
        return false;
    }

    @Override
    public Object read(final int fieldIndex) {
        // With keyFields {2, 5} on a six-field format, fieldMap is {-1, -1, 0, -1, -1, 1}, so
        // field 5 maps to slot 1 and field 3 to -1.
        final int keyField = this.format.fieldMap[fieldIndex];
        if (keyField >= 0) {
            return this.coordinates[keyField];
        } else {
            return null;
        }
    }

    @Override
    public boolean readBoolean(final int fieldIndex) {
        throw new UnsupportedOperationException("A key cannot contain 'boolean' data.");
    }

    @Override
    public int readInt(final int fieldIndex) {
        final int keyField = this.format.fieldMap[fieldIndex];
        if (keyField >= 0) {
            return this.coordinates[keyField];
        } else {
            // Unlike read, which returns null here, a non-key field makes this throw.
            throw new NullPointerException("Key records only have their key fields set.");
        }
    }

    @Override
    public long readLong(final int fieldIndex) {
        // Widens the int coordinate, so long reads work on key fields even though long writes
        // throw.
        return this.readInt(fieldIndex);
    }

    @Override
    public float readFloat(final int fieldIndex) {
        throw new UnsupportedOperationException("A key cannot contain 'float' data.");
    }

    @Override
    public double readDouble(final int fieldIndex) {
        throw new UnsupportedOperationException("A key cannot contain 'double' data.");
    }

    @Override
    public int readHashCode(final int fieldIndex) {
        final int keyField = this.format.fieldMap[fieldIndex];
        if (keyField >= 0) {
            // Hashes the coordinate as a primitive int through PrimitiveEncoding, so the result
            // depends only on the stored value.
            return PrimitiveEncoding.hashCode(this.coordinates[keyField]);
        } else {
            throw new UnsupportedOperationException("Key records can only have their key fields set.");
        }
    }

    // Write

    @Override
    public void write(final int fieldIndex, final Object value) {
        if (value == null) {
            throw new NullPointerException("A key record cannot contain null coordinates.");
        }

        // The cast unboxes, so value must be an Integer; other boxed types fail with
        // ClassCastException before writeInt runs.
        this.writeInt(fieldIndex, (int) value);
    }

    @Override
    public void writeBoolean(final int fieldIndex, final boolean value) {
        throw new UnsupportedOperationException("A key cannot contain 'boolean' data.");
    }

    @Override
    public void writeInt(final int fieldIndex, final int value) {
        final int keyField = this.format.fieldMap[fieldIndex];
        if (keyField >= 0) {
            // Overwrites the slot, so writing a key field twice keeps only the last value.
            this.coordinates[keyField] = value;
        } else {
            throw new UnsupportedOperationException("Key records can only have their key fields set.");
        }
    }

    @Override
    public void writeLong(final int fieldIndex, final long value) {
        throw new UnsupportedOperationException("A key cannot contain 'long' data.");
    }

    @Override
    public void writeFloat(final int fieldIndex, final float value) {
        throw new UnsupportedOperationException("A key cannot contain 'float' data.");
    }

    @Override
    public void writeDouble(final int fieldIndex, final double value) {
        throw new UnsupportedOperationException("A key cannot contain 'double' data.");
    }

    // Add

    @Override
    public void addInt(final int position, final int addedValue) {
        throw new UnsupportedOperationException("Aggregation is not supported in key records.");
    }

    @Override
    public void addLong(final int position, final long addedValue) {
        throw new UnsupportedOperationException("Aggregation is not supported in key records.");
    }

    @Override
    public void addFloat(final int position, final float addedValue) {
        throw new UnsupportedOperationException("Aggregation is not supported in key records.");
    }

    @Override
    public void addDouble(final int position, final double addedValue) {
        throw new UnsupportedOperationException("Aggregation is not supported in key records.");
    }

    @Override
    public boolean equals(final Object other) {
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
