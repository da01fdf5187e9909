/*
 * Wraps a single-column reader so that read returns null for a NULL cell, while readBoolean keeps
 * the primitive contract. readBoolean first calls the wrapped reader's ensurePrimitiveNotNull, and
 * read probes the cell with readValue before it fetches the typed value. Creating the
 * unsupported-operation exception is forwarded to the wrapped reader.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.ixdaro.database.clickhouse.internal.query.reader.IClickhouseRecordReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

public class NullableBooleanReader implements IClickhouseRecordReader {
	/**
	 * The wrapped reader supplies the column index, the primitive read and the exception creation.
	 */
	private final ASingleColumnReader booleanReader;

	public NullableBooleanReader(ASingleColumnReader booleanReader) {
		this.booleanReader = booleanReader;
	}

	@Override
	public boolean readBoolean(ClickHouseBinaryFormatReader reader) {
		booleanReader.ensurePrimitiveNotNull(reader);
		return booleanReader.readBoolean(reader);
	}

	@Override
	public Object read(ClickHouseBinaryFormatReader reader) {
		final Object value = reader.readValue(booleanReader.getIndex());
		// The cell is read twice: once with readValue to test for null, then with getBoolean, so a
		// non-null result is a Boolean.
		return value == null ? null : reader.getBoolean(booleanReader.getIndex());
	}

	@Override
	public UnsupportedOperationException createUnsupportedOperationException(String typeString, ClickHouseBinaryFormatReader response) {
		return booleanReader.createUnsupportedOperationException(typeString, response);
	}
}
