/*
 * Reads one column as a long through getLong. The double and object accessors are built on that
 * same read.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

/**
 * Reads a long. Returns a long.
 *
 */
public class LongReader extends ASingleColumnReader {
	public LongReader(int index, String name) {
		super(index, name);
	}

	@Override
	public long readLong(ClickHouseBinaryFormatReader reader) {
		return reader.getLong(getIndex());
	}

	@Override
	public double readDouble(ClickHouseBinaryFormatReader reader) {
		// The widening to double is exact only up to 2^53. For example, 9007199254740993 reads as
		// 9007199254740992.0.
		return readLong(reader);
	}

	@Override
	public Object read(ClickHouseBinaryFormatReader reader) {
		// Boxes the long as a Long for callers that read the column as an object.
		return readLong(reader);
	}
}
