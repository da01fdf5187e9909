package com.ixdaro.tech.records.api;

import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;

/**
 * Receives the fields of a record, between {@link #transferStarted(int)} and
 * {@link #transferComplete()}.
 */
public interface IRecordAcceptor extends IArrayWriter {

	/** Called before the first field, with the number of fields of the transferred record. */
	void transferStarted(int fieldCount);

	/** Called after the last field. */
	void transferComplete();

	@Override
	void write(int fieldIndex, Object value);

	@Override
	void writeBoolean(int fieldIndex, boolean value);

	@Override
	void writeInt(int fieldIndex, int value);

	@Override
	void writeLong(int fieldIndex, long value);

	@Override
	void writeFloat(int fieldIndex, float value);

	@Override
	void writeDouble(int fieldIndex, double value);

	/** Adds a value to the given field. */
	void addInt(int fieldIndex, int value);

	/** Adds a value to the given field. */
	void addLong(int fieldIndex, long value);

	/** Adds a value to the given field. */
	void addFloat(int fieldIndex, float value);

	/** Adds a value to the given field. */
	void addDouble(int fieldIndex, double value);
}
