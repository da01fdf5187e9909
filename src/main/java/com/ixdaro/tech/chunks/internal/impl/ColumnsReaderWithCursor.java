/*
 * Turns an array of column readers into a view of one row. moveToRow sets the shared row, and each
 * read at position i asks column i for that row, so one cursor serves a whole table row at a time.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;

/** Reads position i of its current row from the i-th column. */
public class ColumnsReaderWithCursor implements ITableCursor {

	protected final IPositionalReader[] columns;

	/**
	 * Starts at 0 until moveToRow is called; every read uses the last row set.
	 */
	protected int row;

	public ColumnsReaderWithCursor(final IPositionalReader[] columns) {
		this.columns = columns;
	}

	@Override
	public void moveToRow(final int row) {
		this.row = row;
	}

	@Override
	public int size() {
		// The width is the number of columns, not the number of rows.
		return this.columns.length;
	}

	@Override
	public Object read(final int position) {
		return this.columns[position].read(this.row);
	}

	@Override
	public boolean isNull(final int position) {
		return this.columns[position].isNull(this.row);
	}

	@Override
	public boolean readBoolean(final int position) {
		return this.columns[position].readBoolean(this.row);
	}

	@Override
	public int readInt(final int position) {
		return this.columns[position].readInt(this.row);
	}

	@Override
	public long readLong(final int position) {
		return this.columns[position].readLong(this.row);
	}

	@Override
	public float readFloat(final int position) {
		return this.columns[position].readFloat(this.row);
	}

	@Override
	public double readDouble(final int position) {
		return this.columns[position].readDouble(this.row);
	}
}
