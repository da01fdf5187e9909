package com.ixdaro.tech.records.api;

import com.ixdaro.tech.chunks.api.table.IWritableTable;

/**
 * A block of records whose fields can be written. Writes to one record are enclosed in
 * {@link #writeStarted(int)} and {@link #writeComplete(int)}.
 *
 * @param <RecordT> the type of the records given by the iterator
 */
public interface IWritableRecordBlock<RecordT extends IRecordReader> extends IRecordBlock<RecordT>, IWritableTable {

	/** Called before the fields of a record are written. */
	void writeStarted(int recordIndex);

	/** Called after the fields of a record are written. */
	void writeComplete(int recordIndex);

	/** Writes a field of a record. */
	@Override
	void write(int recordIndex, int fieldIndex, Object value);

	/** Writes a field of a record. */
	@Override
	void writeBoolean(int recordIndex, int fieldIndex, boolean value);

	/** Writes a field of a record. */
	@Override
	void writeInt(int recordIndex, int fieldIndex, int value);

	/** Writes a field of a record. */
	@Override
	void writeLong(int recordIndex, int fieldIndex, long value);

	/** Writes a field of a record. */
	@Override
	void writeFloat(int recordIndex, int fieldIndex, float value);

	/** Writes a field of a record. */
	@Override
	void writeDouble(int recordIndex, int fieldIndex, double value);

	/** Writes the default value of the field in the record. */
	default void writeDefault(final int recordIndex, final int fieldIndex) {
		write(recordIndex, fieldIndex, getRecordFormat().getDefault(fieldIndex));
	}

	/** Makes room for at least the given number of records. */
	void ensureCapacity(int capacity);

	/** @return the number of records the block can hold without growing */
	int getCapacity();

	/** Removes every record. */
	void clear();

	/**
	 * Copies the fields {@code sourceFields[i]} of the source record into the fields
	 * {@code toFields[i]} of the record at the index.
	 */
	void copy(IRecordReader sourceRecord, int[] sourceFields, int recordIndex, int[] toFields);
}
