package com.ixdaro.tech.records.api;

import com.ixdaro.tech.chunks.api.table.IColumnarTable;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;

import java.util.List;

/**
 * A block of records whose fields can be written. Writes to one record are enclosed in
 * {@link #writeStarted(int)} and {@link #writeComplete(int)}.
 *
 * @param <RecordT> the type of the records given by the iterator
 */
public interface IWritableRecordBlock<RecordT extends IRecordReader> extends IRecordBlock<RecordT>, IWritableTable, IColumnarTable {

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

	/** @return the names of the columns: the fields of the format */
	default List<String> getColumnNames() {
		return getRecordFormat().getFieldNames();
	}

	/** @return the index of the named column, -1 when there is none */
	default int getColumnIndex(final String columnName) {
		return getRecordFormat().getFieldIndex(columnName);
	}

	/** @return the number of columns */
	default int getColumnCount() {
		return getRecordFormat().getFieldCount();
	}

	/** @return the chunk holding the column, for blocks stored in chunks */
	default IChunk<?> getColumn(final int columnIndex) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " is not stored in chunks.");
	}
}
