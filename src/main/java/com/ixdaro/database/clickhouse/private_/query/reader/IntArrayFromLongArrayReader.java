/*
 * Turns a ClickHouse array of 64-bit values into an int vector. createPrimitiveArray pulls a
 * long[] straight from the ClickHouse reader and narrows it one element at a time, while
 * createArray narrows a list of boxed Longs.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

import java.util.List;

public class IntArrayFromLongArrayReader extends AArrayReader<Long> {

	public IntArrayFromLongArrayReader(int index, String name, boolean isPrimitiveArray) {
		super(index, name, isPrimitiveArray);
	}

	@Override
	protected final IVector createPrimitiveArray(ClickHouseBinaryFormatReader clickhouseReader) {
		final long[] longArray = clickhouseReader.getLongArray(getIndex());
		final int[] intArray = new int[longArray.length];
		for (int i = 0; i < longArray.length; i++) {
			// toIntExact throws ArithmeticException for any value outside the int range, such as
			// 3000000000L, instead of wrapping it.
			intArray[i] = Math.toIntExact(longArray[i]);
		}
		return ArrayVectorUtils.intVector(intArray);
	}

	@Override
	protected IVector createArray(List<Long> listValues) {
		// intValue keeps only the low 32 bits, so 4294967297L becomes 1.
		return ArrayVectorUtils.intVector(listValues.stream().mapToInt(Long::intValue).toArray());
	}

}
