/*
 * Adapts a Clickhouse binary-format cursor to a positional reader. Every read delegates to one
 * record reader applied to the cursor's current row, so the position argument is ignored and the
 * caller must move the cursor to the right row first.
 */
package com.ixdaro.database.clickhouse.private_.query.agg;

import com.ixdaro.database.clickhouse.internal.query.reader.IClickhouseRecordReader;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.api.exceptions.service.NotImplementedException;
import com.ixdaro.tech.records.api.IRecord;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

/**
 * {@link IPositionalReader} implementation reading a single element of a Clickhouse record, with {@link IClickhouseRecordReader}.
 *
 */
public class ClickhouseRecordSingleReader implements IPositionalReader {

	/**
	 * Reader of one single element.
	 */
	private final IClickhouseRecordReader reader;

	/**
	 * Cursor on the results.
	 */
	private final ClickHouseBinaryFormatReader clickhouseCursor;

	public ClickhouseRecordSingleReader(
			ClickHouseBinaryFormatReader clickhouseCursor,
			final IClickhouseRecordReader reader
	) {
		this.reader = reader;
		this.clickhouseCursor = clickhouseCursor;
	}

	@Override
	public boolean isNull(final int position) {
		// Checking for null reads the value itself, so a read that follows reads it a second time.
		return this.reader.read(this.clickhouseCursor) == null;
	}

	@Override
	public Object read(final int position) {
		return this.reader.read(this.clickhouseCursor);
	}

	@Override
	public boolean readBoolean(final int position) {
		return this.reader.readBoolean(this.clickhouseCursor);
	}

	@Override
	public int readInt(final int position) {
		return this.reader.readInt(this.clickhouseCursor);
	}

	@Override
	public long readLong(final int position) {
		return this.reader.readLong(this.clickhouseCursor);
	}

	@Override
	public double readDouble(final int position) {
		return this.reader.readDouble(this.clickhouseCursor);
	}

	@Override
	public float readFloat(final int position) {
		return this.reader.readFloat(this.clickhouseCursor);
	}

	@Override
	public IRecord clone() {
		// Cloning always throws, so this reader must not be passed to code that copies records.
		throw new NotImplementedException("Can not be cloned");
	}
}
