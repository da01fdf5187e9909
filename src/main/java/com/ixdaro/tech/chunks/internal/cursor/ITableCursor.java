package com.ixdaro.tech.chunks.internal.cursor;

import com.ixdaro.tech.chunks.api.arrays.IArrayReader;

/** Reads the columns of the current row of a table. */
public interface ITableCursor extends IArrayReader {

	/** Moves to a row. */
	void moveToRow(int row);
}
