package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.IRecordSetReader;

/**
 * Reads the rows of a chunk set as records: field {@code f} of the record of a row is column
 * {@code f} of the chunk set.
 */
public class ChunkRecordReader extends ARecordReader implements IRecordSetReader {

	/** The format of the records. */
	protected final IRecordFormat format;

	/** The cursor over the rows of the chunk set. */
	protected final ITableCursor cursor;

	/**
	 * @param format the format of the records
	 * @param cursor the cursor over the rows of the chunk set
	 */
	public ChunkRecordReader(final IRecordFormat format, final ITableCursor cursor) {
		this.format = format;
		this.cursor = cursor;
	}

	@Override
	public void setRow(final int row) {
		this.cursor.moveToRow(row);
	}

	@Override
	public IRecordFormat getFormat() {
		return this.format;
	}

	@Override
	public Object read(final int fieldIndex) {
		return this.cursor.read(fieldIndex);
	}

	@Override
	public boolean isNull(final int fieldIndex) {
		return this.cursor.isNull(fieldIndex);
	}

	@Override
	public boolean readBoolean(final int fieldIndex) {
		return this.cursor.readBoolean(fieldIndex);
	}

	@Override
	public int readInt(final int fieldIndex) {
		return this.cursor.readInt(fieldIndex);
	}

	@Override
	public long readLong(final int fieldIndex) {
		return this.cursor.readLong(fieldIndex);
	}

	@Override
	public float readFloat(final int fieldIndex) {
		return this.cursor.readFloat(fieldIndex);
	}

	@Override
	public double readDouble(final int fieldIndex) {
		return this.cursor.readDouble(fieldIndex);
	}
}
