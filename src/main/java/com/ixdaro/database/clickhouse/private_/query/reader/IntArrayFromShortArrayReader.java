/*
 * Builds an int vector from a ClickHouse array read as a list of Shorts. The constructor always
 * passes false for the primitive-array flag.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.util.List;

public class IntArrayFromShortArrayReader extends AArrayReader<Short> {

	public IntArrayFromShortArrayReader(int index, String name) {
		super(index, name, false);
	}

	@Override
	protected IVector createArray(List<Short> listValues) {
		// Widening keeps the sign, so a short of -5 becomes the int -5.
		return ArrayVectorUtils.intVector(listValues.stream().mapToInt(Short::intValue).toArray());
	}

}
