package com.ixdaro.tech.records.api;

import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.records.internal.impl.Records;

import java.util.Arrays;
import java.util.List;

/**
 * Reads the fields of one record, by field index, as laid out by its {@link #getFormat() format}.
 */
public interface IRecordReader extends IArrayReader {

	/** @return the format of this record */
	IRecordFormat getFormat();

	@Override
	Object read(int fieldIndex);

	@Override
	boolean readBoolean(int fieldIndex);

	@Override
	int readInt(int fieldIndex);

	@Override
	long readLong(int fieldIndex);

	@Override
	float readFloat(int fieldIndex);

	@Override
	double readDouble(int fieldIndex);

	@Override
	boolean isNull(int fieldIndex);

	/** Reads a field by its name. */
	default Object read(final String fieldName) {
		return read(getFormat().getFieldIndex(fieldName));
	}

	/** The number of fields of the record. */
	@Override
	default int size() {
		return getFormat().getFieldCount();
	}

	/** Writes the values of every field into the tuple, in field order. */
	default void transfer(final Object[] tuple) {
		final int count = getFormat().getFieldCount();
		for (int f = 0; f < count; f++) {
			tuple[f] = read(f);
		}
	}

	/** Writes every field of this record into the acceptor. */
	void transfer(IRecordAcceptor acceptor);

	/** @return a hash code of the value of the given field */
	int readHashCode(int fieldIndex);

	/** @return the values of the fields in a new array */
	default Object[] toTuple() {
		final Object[] tuple = new Object[getFormat().getFieldCount()];
		transfer(tuple);
		return tuple;
	}

	/** @return the values of the fields in a new list */
	default List<Object> toList() {
		return Arrays.asList(toTuple());
	}

	/** @return a copy of this record that does not change when this record changes */
	default IRecordReader copy() {
		return Records.copy(this);
	}
}
