package com.ixdaro.tech.records.internal.cursor;

import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * A cursor that reads the given cursors one after the other. They all have the same format.
 */
public class MergeCursor extends ACursor {

	/** The merged cursors. */
	protected final ICursor[] cursors;

	/** The index of the cursor being read. */
	protected int current;

	/**
	 * @param cursors the cursors to read, in order
	 */
	public MergeCursor(final ICursor[] cursors) {
		this.cursors = cursors;
		this.current = 0;
	}

	@Override
	public boolean next() {
		while (this.current < this.cursors.length) {
			if (this.cursors[this.current].next()) {
				return true;
			}
			this.current++;
		}
		return false;
	}

	@Override
	public boolean hasNext() {
		for (int c = this.current; c < this.cursors.length; c++) {
			if (this.cursors[c].hasNext()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public IRecordReader getRecord() {
		return this.cursors[Math.min(this.current, this.cursors.length - 1)].getRecord();
	}

	@Override
	public int getCurrentRow() {
		return this.cursors[Math.min(this.current, this.cursors.length - 1)].getCurrentRow();
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.cursors.length == 0 ? null : this.cursors[0].getRecordFormat();
	}

	@Override
	public void close() {
		for (final ICursor cursor : this.cursors) {
			cursor.close();
		}
	}
}
