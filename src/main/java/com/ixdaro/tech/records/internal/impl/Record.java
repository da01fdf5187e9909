package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.table.ITable;
import com.ixdaro.tech.chunks.internal.cursor.impl.ObjectArrayCursor;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.IWritableByteRecord;

import java.io.Serializable;

/**
 * A record whose layout is given by its {@link #getFormat() format}.
 * <p>
 * It internally stores the primitive and dictionarized data in one {@code byte[]} array
 * ({@code primitiveData}), and non-primitive data in an {@code Object[]} array.
 *
 */
public class Record extends ARecordReader implements IWritableByteRecord, Serializable {

	private static final long serialVersionUID = 3133116378097426763L;

	/**
	 * Format of the record.
	 */
	protected final RecordFormat format;

	/**
	 * Contains the primitive and dictionarized data of the record.
	 */
	protected final byte[] primitiveData;

	/**
	 * Contains the null information for every primitive and dictionarized field. Every {@code 8}
	 * primitive fields are associated to one byte, where the bit number {@code i} of that byte is set
	 * to 1 if the field number {@code i+1} of that group of {@code 8} is null, and it is set to 0
	 * otherwise.
	 */
	protected final byte[] nulls;

	/**
	 * Shifting by 3 gives the byte (divide by 8) and masking with 7 gives the bit: field 13 is in
	 * byte 1, bit 5.
	 */
	protected static final int FLAGS_SHIFT = 3;
	protected static final int FLAGS_MASK = 0x7;

	/**
	 * Contains the non-primitive data of the record.
	 */
	protected final Object[] objectData;

	/**
	 * Creates an empty record laid out according to the given format.
	 *
	 * @param format The format of the record.
	 */
	Record(final RecordFormat format) {
		this.format = format;

		// A format without primitive data allocates neither array, so getPrimitiveData and
		// getNullFlags then return null.
		if (format.primitiveDataSize != 0) {
			this.primitiveData = new byte[format.primitiveDataSize];
			this.nulls = new byte[nullFlagsSize(format.primitiveFieldCount)];
		} else {
			this.primitiveData = null;
			this.nulls = null;
		}
		// Likewise, getObjectData returns null when the format has no object fields.
		if (format.objectFieldCount != 0) {
			this.objectData = new Object[format.objectFieldCount];
		} else {
			this.objectData = null;
		}
	}

	@Override
	public void transfer(final IRecordAcceptor acceptor) {
		this.format.transfer(this, acceptor);
	}

	@Override
	public void transfer(Object[] tuple) {
		this.format.transfer(this, tuple);
	}

	@Override
	public void transferFromTable(final ITable sourceTable, final int sourceRowIndex,
			final int[] columnIds) {
		this.format.fillRecordWithTableRow(this, sourceTable, sourceRowIndex, columnIds);
	}

	@Override
	public IRecordFormat getFormat() {
		return this.format;
	}

	@Override
	public Object read(final int fieldIndex) {
		return this.format.readObject(this, fieldIndex);
	}

	@Override
	public boolean readBoolean(int fieldIndex) {
		return this.format.readBoolean(this, fieldIndex);
	}

	@Override
	public int readInt(final int fieldIndex) {
		return this.format.readInt(this, fieldIndex);
	}

	@Override
	public long readLong(final int fieldIndex) {
		return this.format.readLong(this, fieldIndex);
	}

	@Override
	public float readFloat(final int fieldIndex) {
		return this.format.readFloat(this, fieldIndex);
	}

	@Override
	public double readDouble(final int fieldIndex) {
		return this.format.readDouble(this, fieldIndex);
	}

	@Override
	public boolean isNull(final int fieldIndex) {
		return this.format.isNull(this, fieldIndex);
	}

	@Override
	public void write(final int fieldIndex, final Object value) {
		this.format.writeObject(this, fieldIndex, value);
	}

	@Override
	public void writeInt(final int fieldIndex, final int value) {
		this.format.writeInt(this, fieldIndex, value);
	}

	@Override
	public void writeDouble(final int fieldIndex, final double value) {
		this.format.writeDouble(this, fieldIndex, value);
	}

	@Override
	public void writeBoolean(final int fieldIndex, final boolean value) {
		this.format.writeBoolean(this, fieldIndex, value);
	}

	@Override
	public void writeFloat(final int fieldIndex, final float value) {
		this.format.writeFloat(this, fieldIndex, value);
	}

	@Override
	public void writeLong(final int fieldIndex, final long value) {
		this.format.writeLong(this, fieldIndex, value);
	}

	@Override
	public int readHashCode(final int fieldIndex) {
		return this.format.readHashCode(this, fieldIndex);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		// The read and the write are separate calls, so concurrent adds on one record can lose
		// updates unless callers synchronize.
		final long before = readLong(position);
		writeLong(position, before + addedValue);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		final int before = readInt(position);
		// The int sum wraps on overflow: Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
		writeInt(position, before + addedValue);
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		final double before = readDouble(position);
		writeDouble(position, before + addedValue);
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		final float before = readFloat(position);
		writeFloat(position, before + addedValue);
	}

	/**
	 * @param primitiveFieldsCount The number of primitive fields.
	 * @return The length of a byte array required to hold the null flags of
	 *         {@code primitiveFieldsCount} primitive fields.
	 */
	public static int nullFlagsSize(final int primitiveFieldsCount) {
		// Rounds up to whole bytes: 0 fields need 0 bytes, 1 to 8 fields need 1, and 9 need 2.
		return (primitiveFieldsCount + FLAGS_MASK) >>> FLAGS_SHIFT;
	}

	@Override
	public byte[] getPrimitiveData() {
		// Returns the internal array, not a copy; writes through it change this record.
		return this.primitiveData;
	}

	@Override
	public int getPrimitiveDataOffset() {
		// Each record has its own arrays starting at index 0, so all three offsets are always 0.
		return 0;
	}

	@Override
	public byte[] getNullFlags() {
		return this.nulls;
	}

	@Override
	public int getNullFlagsOffset() {
		return 0;
	}

	@Override
	public Object[] getObjectData() {
		return this.objectData;
	}

	@Override
	public int getObjectDataOffset() {
		return 0;
	}

	@Override
	public IArrayCursor createArrayCursor() {
		return new ObjectArrayCursor(this);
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
