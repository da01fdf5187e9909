/*
 * Wraps a single-column reader so that read returns null for a NULL cell, while readFloat keeps
 * the primitive contract. readFloat first calls the wrapped reader's ensurePrimitiveNotNull, and
 * read probes the cell with readValue before it fetches the typed value. Creating the
 * unsupported-operation exception is forwarded to the wrapped reader.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.ixdaro.database.clickhouse.internal.query.reader.IClickhouseRecordReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

public class NullableFloatReader implements IClickhouseRecordReader {
	/**
	 * The wrapped reader supplies the column index, the primitive read and the exception creation.
	 */
	private final ASingleColumnReader floatReader;

	public NullableFloatReader(ASingleColumnReader floatReader) {
		this.floatReader = floatReader;
	}

	@Override
	public float readFloat(ClickHouseBinaryFormatReader reader) {
		floatReader.ensurePrimitiveNotNull(reader);
		return floatReader.readFloat(reader);
	}

	@Override
	public Object read(ClickHouseBinaryFormatReader reader) {
		final Object value = reader.readValue(floatReader.getIndex());
		// The cell is read twice: once with readValue to test for null, then with getFloat, so a
		// non-null result is a Float.
		return value == null ? null : reader.getFloat(floatReader.getIndex());
	}

	@Override
	public UnsupportedOperationException createUnsupportedOperationException(String typeString, ClickHouseBinaryFormatReader response) {
		return floatReader.createUnsupportedOperationException(typeString, response);
	}
}
