/*
 * Returns whatever Java object readValue gives for one column, with no type conversion. Any typing
 * is left to the caller.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

public class ObjectReader extends ASingleColumnReader {
	public ObjectReader(int index, String name) {
		super(index, name);
	}

	@Override
	public Object read(ClickHouseBinaryFormatReader reader) {
		return reader.readValue(getIndex());
	}
}
