package com.ixdaro.tech.chunks.api.arrays;

/** An array that can be read, written and accumulated into. */
public interface IWritableArray extends IPositionalReader, IArrayWriter {

	void addInt(int position, int addedValue);

	void addLong(int position, long addedValue);

	void addFloat(int position, float addedValue);

	void addDouble(int position, double addedValue);

	/** Creates a cursor over this array. */
	IArrayCursor createArrayCursor();
}
