/*
 * Builds a long vector from an array read as a list of Shorts. The primitive-array flag is always
 * false.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.util.List;

public class LongArrayFromShortArrayReader extends AArrayReader<Short> {

	public LongArrayFromShortArrayReader(int index, String name) {
		super(index, name, false);
	}

	@Override
	protected IVector createArray(List<Short> listValues) {
		// Widening keeps the sign, so a short of -32768 becomes -32768L.
		return ArrayVectorUtils.longVector(listValues.stream().mapToLong(Short::longValue).toArray());
	}

}
