/*
 * Widens a ClickHouse int array into a long vector. It either reads an int[] straight from the
 * reader or converts a list of boxed Integers. Each path gives one long per input element, in the
 * same order.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

import java.util.List;

public class LongArrayFromIntArrayReader extends AArrayReader<Integer> {

	public LongArrayFromIntArrayReader(int index, String name, boolean isPrimitiveArray) {
		super(index, name, isPrimitiveArray);
	}

	@Override
	protected final IVector createPrimitiveArray(ClickHouseBinaryFormatReader clickhouseReader) {
		final int[] intArray = clickhouseReader.getIntArray(getIndex());
		final long[] longArray = new long[intArray.length];
		for (int i = 0; i < intArray.length; i++) {
			// Widening int to long is exact, so -2147483648 stays -2147483648.
			longArray[i] = intArray[i];
		}
		return ArrayVectorUtils.longVector(longArray);
	}

	@Override
	protected IVector createArray(List<Integer> listValues) {
		// A null element in the list throws NullPointerException when it is unboxed.
		return ArrayVectorUtils.longVector(listValues.stream().mapToLong(Integer::longValue).toArray());
	}

}
