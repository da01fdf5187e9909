package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.cursor.ACursor;

/**
 * A record cursor over the rows {@code 0 .. size-1} of a table cursor: the record of a row reads its
 * fields from the columns of the table.
 */
public class TableCursorToRecordCursorAdapter extends ACursor {

	/** The format of the records. */
	protected final IRecordFormat format;

	/** The table cursor. */
	protected final ITableCursor cursor;

	/** The number of rows. */
	protected final int size;

	/** The current row, -1 before the first. */
	protected int row = -1;

	/** The record reading the current row. */
	protected final IRecordReader record;

	/**
	 * @param format the format of the records
	 * @param cursor the table cursor
	 * @param size the number of rows
	 */
	public TableCursorToRecordCursorAdapter(final IRecordFormat format, final ITableCursor cursor, final int size) {
		this.format = format;
		this.cursor = cursor;
		this.size = size;
		this.record = new ChunkRecordReader(format, cursor);
	}

	@Override
	public boolean next() {
		if (this.row + 1 < this.size) {
			this.row++;
			this.cursor.moveToRow(this.row);
			return true;
		}
		return false;
	}

	@Override
	public boolean hasNext() {
		return this.row + 1 < this.size;
	}

	@Override
	public IRecordReader getRecord() {
		return this.record;
	}

	@Override
	public int getCurrentRow() {
		return this.row;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.format;
	}
}
