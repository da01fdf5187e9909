/*
 * Builds a long vector from an array read as a list of BigIntegers. The primitive-array flag is
 * always false.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.math.BigInteger;
import java.util.List;

public class LongArrayFromBigIntegerArrayReader extends AArrayReader<BigInteger> {

	public LongArrayFromBigIntegerArrayReader(int index, String name) {
		super(index, name, false);
	}

	@Override
	protected IVector createArray(List<BigInteger> listValues) {
		// longValue keeps only the low 64 bits, so 2^64 + 5 becomes 5, and values past the long
		// range lose their high bits.
		return ArrayVectorUtils.longVector(listValues.stream().mapToLong(BigInteger::longValue).toArray());
	}

}
