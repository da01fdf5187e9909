package com.ixdaro.tech.records.internal.cursor;

import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

import java.util.NoSuchElementException;

/**
 * A cursor with no record, of a given format.
 */
public class EmptyResultCursor extends ACursor {

	/** The format of the (absent) records. */
	protected final IRecordFormat format;

	/**
	 * @param format the format of the records
	 */
	public EmptyResultCursor(final IRecordFormat format) {
		this.format = format;
	}

	@Override
	public boolean next() {
		return false;
	}

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public IRecordReader getRecord() {
		throw new NoSuchElementException("An empty cursor has no record.");
	}

	@Override
	public int getCurrentRow() {
		return -1;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.format;
	}

	@Override
	public int transfer(
			final IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
			final int[] rowsBuffer,
			final int maxRows) {
		return 0;
	}
}
