package com.ixdaro.tech.jdbc.internal.read;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;

/**
 * Reads {@link String JSON}s into long vectors.
 *
 * @see JsonDoubleArrayReader
 * @see JsonFloatArrayReader
 * @see JsonIntegerArrayReader
 * @see JsonObjectArrayReader
 */
public class JsonLongArrayReader extends AJsonArrayReader<long[]> {

	/** Creator. */
	public JsonLongArrayReader() {
		// The type is built once from JacksonSerializer's mapper; the input string must be a JSON
		// array of integers, as in [1, 2].
		super(
				JacksonSerializer.getObjectMapper()
						.getTypeFactory()
						.constructArrayType(long.class));
	}

	/** {@inheritDoc} */
	@Override
	protected IVector createVector(final long[] array) {
		return ArrayVectorUtils.longVector(array);
	}
}
