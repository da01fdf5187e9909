/*
 * Reads a double column and exposes it as a long, leaving the conversion to
 * ReaderUtils.longFromDouble.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.ixdaro.database.internal.query.reader.ReaderUtils;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

/**
 * Reads a double and converts it to a long.
 *
 */
public class LongFromDoubleReader extends ASingleColumnReader {
	public LongFromDoubleReader(int index, String name) {
		super(index, name);
	}

	@Override
	public long readLong(ClickHouseBinaryFormatReader reader) {
		// Goes through readDouble, so the long and double accessors always read the same column
		// index.
		final double value = readDouble(reader);
		return ReaderUtils.longFromDouble(value);
	}

	@Override
	public double readDouble(ClickHouseBinaryFormatReader reader) {
		return reader.getDouble(getIndex());
	}

	@Override
	public Object read(ClickHouseBinaryFormatReader reader) {
		// read boxes the converted long rather than the raw double, so object callers get a Long,
		// as readLong callers do.
		return readLong(reader);
	}
}
