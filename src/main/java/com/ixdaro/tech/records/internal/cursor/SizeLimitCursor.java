/*
 * Wraps another cursor and cuts it off after a fixed number of rows. position counts the rows
 * taken through next and transfer, and both hasNext and next stop once it reaches limit. Format,
 * current row, record and close pass straight to the wrapped cursor.
 */
package com.ixdaro.tech.records.internal.cursor;

import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

public class SizeLimitCursor extends ACursor {

	protected final ICursor underlying;
	protected final int limit;
	protected int position;

	public SizeLimitCursor(ICursor underlying, int limit) {
		this.underlying = underlying;
		this.limit = limit;
		this.position = 0;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return underlying.getRecordFormat();
	}

	@Override
	public boolean hasNext() {
		return position < this.limit && underlying.hasNext();
	}

	@Override
	public boolean next() {
		if (position >= limit) {
			return false;
		} else if (underlying.next()) {
			position++;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int getCurrentRow() {
		return underlying.getCurrentRow();
	}

	@Override
	public IRecordReader getRecord() {
		return underlying.getRecord();
	}
	
	@Override
	public int transfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer, int[] rowsBuffer, int maxRows) {
		// Asks for no more rows than are still allowed, e.g. limit 10, position 7 and maxRows 5
		// requests 3 rows. position then advances by the count the wrapped cursor actually
		// reports.
		final int transferred = underlying.transfer(recordsBuffer, rowsBuffer, Math.min(maxRows, limit - position));
		position += transferred;
		return transferred;
	}

	@Override
	public void close() {
		underlying.close();
	}

}
