/*
 * Widens a ClickHouse byte array into a long vector. It either reads a byte[] straight from the
 * reader or converts a list of boxed Bytes. Each path gives one long per input element, in the
 * same order.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

import java.util.List;

public class LongArrayFromByteArrayReader extends AArrayReader<Byte> {

	public LongArrayFromByteArrayReader(int index, String name, boolean isPrimitiveArray) {
		super(index, name, isPrimitiveArray);
	}

	@Override
	protected final IVector createPrimitiveArray(ClickHouseBinaryFormatReader clickhouseReader) {
		final byte[] byteArray = clickhouseReader.getByteArray(getIndex());
		final long[] longArray = new long[byteArray.length];
		for (int i = 0; i < byteArray.length; i++) {
			// Implicit widening sign-extends, so the byte -1 becomes -1L, not 255.
			longArray[i] = byteArray[i];
		}
		return ArrayVectorUtils.longVector(longArray);
	}

	@Override
	protected IVector createArray(List<Byte> listValues) {
		// Byte.longValue widens with the same sign extension as the loop above, so both paths give
		// the same numbers.
		return ArrayVectorUtils.longVector(listValues.stream().mapToLong(Byte::longValue).toArray());
	}

}
