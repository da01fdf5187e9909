package com.ixdaro.tech.chunks.api.arrays;

import com.ixdaro.tech.core.api.cell.ICellWriter;

/** Reads and writes an array at a current position. */
public interface IArrayCursor extends ICellWriter {

	/** The current position. */
	int getPosition();

	/** Moves the cursor to a position. */
	void moveToPosition(int position);

	boolean isNull();

	Object read();

	boolean readBoolean();

	int readInt();

	long readLong();

	float readFloat();

	double readDouble();

	/** Writes null at the current position. */
	@Override
	default void writeNull() {
		write(null);
	}

	/** Copies the current value into a cell. */
	void copyInto(ICellWriter destination);
}
