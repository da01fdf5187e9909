/*
 * Wraps a single-column reader so that read returns null for a NULL cell, while readInt keeps the
 * primitive contract. readInt first calls the wrapped reader's ensurePrimitiveNotNull, and read
 * probes the cell with readValue before it fetches the typed value. Creating the
 * unsupported-operation exception is forwarded to the wrapped reader.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.ixdaro.database.clickhouse.internal.query.reader.IClickhouseRecordReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

public class NullableIntReader implements IClickhouseRecordReader {
	/**
	 * The wrapped reader supplies the column index, the primitive read and the exception creation.
	 */
	private final ASingleColumnReader intReader;

	public NullableIntReader(ASingleColumnReader intReader) {
		this.intReader = intReader;
	}

	@Override
	public int readInt(ClickHouseBinaryFormatReader reader) {
		intReader.ensurePrimitiveNotNull(reader);
		return intReader.readInt(reader);
	}

	@Override
	public Object read(ClickHouseBinaryFormatReader reader) {
		final Object value = reader.readValue(intReader.getIndex());
		// A non-null cell is read again through getInteger, so the result is an Integer.
		return value == null ? null : reader.getInteger(intReader.getIndex());
	}

	@Override
	public UnsupportedOperationException createUnsupportedOperationException(String typeString, ClickHouseBinaryFormatReader response) {
		return intReader.createUnsupportedOperationException(typeString, response);
	}
}
