/*
 * Holds a key made only of dictionary positions: one int per key field, stored in coordinates in
 * the order of the format's keyFields. The format's fieldMap turns a full-record field index into
 * a slot in that array, or -1 for fields outside the key, and every read and write goes through
 * it. Only int data is accepted; writes of other types and all add operations throw, and reads of
 * non-key fields return null or throw. copy gives an independent array while sharing the format.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecord;
import com.ixdaro.tech.records.private_.encoding.PrimitiveEncoding;

import java.io.Serializable;

/**
 * A record that only references a portion of another record.
 * <p>
 * It keeps track only of the key fields of its format by referencing their dictionarized
 * coordinates.
 * <p>
 * In order to be hashed and compared correctly, the underlying format keys must be primitive,
 * semantically unique, and attached to a dictionary.
 *
 */
public class KeyRecord extends ARecordReader implements IWritableRecord, Serializable {

	private static final long serialVersionUID = -978778225663774494L;

	/**
	 * Format of the underlying key record.
	 */
	protected final KeyRecordFormat format;

	/**
	 * Coordinates of the dictionarized fields.
	 */
	protected final int[] coordinates;

	public KeyRecord(final KeyRecordFormat format) {
		this.format = format;
		// Slots start at 0, so an unwritten key field reads as position 0.
		this.coordinates = new int[format.keyFields.length];
	}

	/**
	 * Takes the array as is without copying; callers hand in an array that this record then owns.
	 */
	private KeyRecord(final KeyRecordFormat format, final int[] coordinates) {
		this.format = format;
		this.coordinates = coordinates;
	}

	@Override
	public void transfer(final Object[] tuple) {
		final int[] keyFields = this.format.keyFields;

		for (int i = 0; i < keyFields.length; i++) {
			// Only key slots of the tuple are set, and the others stay untouched. For example,
			// keyFields {2, 5} with coordinates {7, 9} sets tuple[2] = 7 and tuple[5] = 9, so the
			// tuple needs length 6 or more.
			tuple[keyFields[i]] = this.coordinates[i];
		}
	}

	@Override
	public void transfer(final IRecordAcceptor acceptor) {
		final int[] keyFields = this.format.keyFields;

		for (int i = 0; i < keyFields.length; i++) {
			// Positions are written as ints at their full-record field index, never as decoded
			// values.
			acceptor.writeInt(keyFields[i], this.coordinates[i]);
		}
	}

	@Override
	public IRecordReader copy() {
		// Clones the positions so later writes to either record do not show in the other.
		return new KeyRecord(this.format, this.coordinates.clone());
	}

	@Override
	public IRecordFormat getFormat() {
		return this.format;
	}

	@Override
	public Object read(final int fieldIndex) {
		// With keyFields {2, 5}, fieldMap[5] is 1, so field 5 reads coordinates[1]; a non-key
		// field maps to -1 and yields null.
		final int keyField = this.format.fieldMap[fieldIndex];
		if (keyField >= 0) {
			return this.coordinates[keyField];
		}
		return null;
	}

	@Override
	public int readInt(final int fieldIndex) {
		final int keyField = this.format.fieldMap[fieldIndex];
		if (keyField >= 0) {
			return this.coordinates[keyField];
		}
		throw new NullPointerException("Key records only have their key fields set.");
	}

	@Override
	public long readLong(final int fieldIndex) {
		// Widens the int position; non-key fields throw the same NullPointerException as readInt.
		return readInt(fieldIndex);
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
	public boolean readBoolean(final int fieldIndex) {
		throw new UnsupportedOperationException("A key cannot contain 'boolean' data.");

	}

	@Override
	public int readHashCode(final int fieldIndex) {
		final int keyField = this.format.fieldMap[fieldIndex];
		if (keyField >= 0) {
			// Hashes the stored position, not the value it stands for.
			return PrimitiveEncoding.hashCode(this.coordinates[keyField]);
		}
		throw new UnsupportedOperationException("Key records can only have their key fields set.");
	}

	@Override
	public boolean isNull(final int fieldIndex) {
		// Reports false for every field index, key or not.
		return false;
	}

	@Override
	public void write(final int fieldIndex, final Object value) {
		if (value != null) {
			// The cast unboxes, so value must be an Integer; any other type throws
			// ClassCastException.
			writeInt(fieldIndex, (int) value);
		} else {
			throw new NullPointerException("A key record cannot contain null coordinates.");
		}

	}

	@Override
	public void writeInt(final int fieldIndex, final int value) {
		final int keyField = this.format.fieldMap[fieldIndex];
		if (keyField >= 0) {
			this.coordinates[keyField] = value;
		} else {
			throw new UnsupportedOperationException("Key records can only have their key fields set.");
		}

	}

	@Override
	public void writeDouble(final int fieldIndex, final double value) {
		throw new UnsupportedOperationException("A key cannot contain 'double' data.");

	}

	@Override
	public void writeBoolean(final int fieldIndex, final boolean value) {
		throw new UnsupportedOperationException("A key cannot contain 'boolean' data.");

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
	public void addLong(final int position, final long addedValue) {
		throw new UnsupportedOperationException("Aggregation is not supported in key records");
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		throw new UnsupportedOperationException("Aggregation is not supported in key records");
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		throw new UnsupportedOperationException("Aggregation is not supported in key records");
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		throw new UnsupportedOperationException("Aggregation is not supported in key records");
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

}
