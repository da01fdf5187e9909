/*
 * Gathers one long from each of several columns in the current row and packs them into one long
 * vector.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

import java.util.List;

/**
 * Returns a long vector built from the values of several columns.
 *
 */
public class LongArrayVectorReader extends AMultiColumnsReader {

	public LongArrayVectorReader(List<Integer> indices) {
		super(indices);
	}

	@Override
	public IVector read(ClickHouseBinaryFormatReader reader) {
		// An empty index list gives an empty vector. Indices [3, 1] give [value of column 3, value
		// of column 1], so the list order decides the vector order.
		int size = getIndices().size();
		final long[] values = new long[size];
		for (int i = 0; i < size; i++) {
			int index = getIndices().get(i);
			// Each column is read with getLong, so each listed column must be readable as a long.
			values[i] = reader.getLong(index);
		}
		return ArrayVectorUtils.longVector(values);
	}
}
