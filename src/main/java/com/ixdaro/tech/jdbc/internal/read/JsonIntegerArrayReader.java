package com.ixdaro.tech.jdbc.internal.read;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;

/**
 * Reads {@link String JSON}s into integer vectors.
 *
 * @see JsonDoubleArrayReader
 * @see JsonFloatArrayReader
 * @see JsonLongArrayReader
 * @see JsonObjectArrayReader
 */
public class JsonIntegerArrayReader extends AJsonArrayReader<int[]> {

	/** Creator. */
	public JsonIntegerArrayReader() {
		// The type is built once from JacksonSerializer's mapper; the input string must be a JSON
		// array of integers, as in [1, 2].
		super(
				JacksonSerializer.getObjectMapper()
						.getTypeFactory()
						.constructArrayType(int.class));
	}

	/** {@inheritDoc} */
	@Override
	protected IVector createVector(final int[] array) {
		return ArrayVectorUtils.intVector(array);
	}
}
