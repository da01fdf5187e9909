/*
 * Wraps a single-column reader so that read returns null for a NULL cell, while readLong keeps the
 * primitive contract. readLong first calls the wrapped reader's ensurePrimitiveNotNull, and read
 * probes the cell with readValue before it fetches the typed value. Creating the
 * unsupported-operation exception is forwarded to the wrapped reader.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.ixdaro.database.clickhouse.internal.query.reader.IClickhouseRecordReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

public class NullableLongReader implements IClickhouseRecordReader {
	/**
	 * The wrapped reader supplies the column index, the primitive read and the exception creation.
	 */
	private final ASingleColumnReader longReader;

	public NullableLongReader(ASingleColumnReader longReader) {
		this.longReader = longReader;
	}

	@Override
	public long readLong(ClickHouseBinaryFormatReader reader) {
		longReader.ensurePrimitiveNotNull(reader);
		return longReader.readLong(reader);
	}

	@Override
	public Object read(ClickHouseBinaryFormatReader reader) {
		final Object value = reader.readValue(longReader.getIndex());
		// A non-null cell is read again through getLong, so the result is a Long.
		return value == null ? null : reader.getLong(longReader.getIndex());
	}

	@Override
	public UnsupportedOperationException createUnsupportedOperationException(String typeString, ClickHouseBinaryFormatReader response) {
		return longReader.createUnsupportedOperationException(typeString, response);
	}
}
