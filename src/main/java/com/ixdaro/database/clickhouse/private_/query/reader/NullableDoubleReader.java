/*
 * Wraps a single-column reader so that read returns null for a NULL cell, while readDouble keeps
 * the primitive contract. readDouble first calls the wrapped reader's ensurePrimitiveNotNull, and
 * read probes the cell with readValue before it fetches the typed value. Creating the
 * unsupported-operation exception is forwarded to the wrapped reader.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.ixdaro.database.clickhouse.internal.query.reader.IClickhouseRecordReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

public class NullableDoubleReader implements IClickhouseRecordReader {
	/**
	 * The wrapped reader supplies the column index, the primitive read and the exception creation.
	 */
	private final ASingleColumnReader doubleReader;

	public NullableDoubleReader(ASingleColumnReader doubleReader) {
		this.doubleReader = doubleReader;
	}

	@Override
	public double readDouble(ClickHouseBinaryFormatReader reader) {
		doubleReader.ensurePrimitiveNotNull(reader);
		return doubleReader.readDouble(reader);
	}

	@Override
	public Object read(ClickHouseBinaryFormatReader reader) {
		final Object value = reader.readValue(doubleReader.getIndex());
		// The cell is read twice: once with readValue to test for null, then with getDouble, so a
		// non-null result is a Double.
		return value == null ? null : reader.getDouble(doubleReader.getIndex());
	}

	@Override
	public UnsupportedOperationException createUnsupportedOperationException(String typeString, ClickHouseBinaryFormatReader response) {
		return doubleReader.createUnsupportedOperationException(typeString, response);
	}
}
