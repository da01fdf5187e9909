package com.ixdaro.tech.records.api;

import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;

/**
 * A record whose fields can be written.
 */
public interface IWritableRecord extends IRecord, IArrayWriter {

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
