/*
 * Reads one column through getString and returns the String it gives, with the return type of read
 * narrowed to String.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

/**
 * Reads a String. Returns a Java String.
 *
 */
public class StringReader extends ASingleColumnReader {
	public StringReader(int index, String name) {
		super(index, name);
	}

	@Override
	public String read(ClickHouseBinaryFormatReader reader) {
		return reader.getString(getIndex());
	}
}
