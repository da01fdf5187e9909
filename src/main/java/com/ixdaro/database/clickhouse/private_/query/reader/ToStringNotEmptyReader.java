/*
 * Wraps another single-column reader and replaces values whose text form is empty with a fixed
 * default. A null value from the wrapped reader passes through as null. Creating the
 * unsupported-operation exception is forwarded to the wrapped reader.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.ixdaro.database.clickhouse.internal.query.reader.IClickhouseRecordReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

public class ToStringNotEmptyReader implements IClickhouseRecordReader {
	private final ASingleColumnReader objectReader;
	/**
	 * The value returned when the wrapped value's toString is empty. It can be of any type, null
	 * included.
	 */
	private final Object defaultValue;

	public ToStringNotEmptyReader(ASingleColumnReader stringReader, Object defaultValue) {
		this.objectReader = stringReader;
		this.defaultValue = defaultValue;
	}

	@Override
	public Object read(ClickHouseBinaryFormatReader reader) {
		final Object result = objectReader.read(reader);
		// Checking null first matters: calling toString on null would throw, and a missing value
		// must stay null rather than become the default.
		if (null == result) {
			return null;
		}
		// Only an empty text triggers the default. A blank string such as " " is kept, and a
		// non-empty value is returned as the original object, not as its string.
		if (result.toString().isEmpty()) {
			return defaultValue;
		} else {
			return result;
		}
	}

	@Override
	public UnsupportedOperationException createUnsupportedOperationException(String typeString, ClickHouseBinaryFormatReader response) {
		return objectReader.createUnsupportedOperationException(typeString, response);
	}
}
