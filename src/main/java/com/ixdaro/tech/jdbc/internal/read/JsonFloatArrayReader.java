package com.ixdaro.tech.jdbc.internal.read;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;

/**
 * Reads {@link String JSON}s into float vectors.
 *
 * @see JsonDoubleArrayReader
 * @see JsonIntegerArrayReader
 * @see JsonLongArrayReader
 * @see JsonObjectArrayReader
 */
public class JsonFloatArrayReader extends AJsonArrayReader<float[]> {

	/** Creator. */
	public JsonFloatArrayReader() {
		// The type is built once from JacksonSerializer's mapper; the input must be a JSON array
		// of numbers, each stored as a float.
		super(
				JacksonSerializer.getObjectMapper()
						.getTypeFactory()
						.constructArrayType(float.class));
	}

	/** {@inheritDoc} */
	@Override
	protected IVector createVector(final float[] array) {
		return ArrayVectorUtils.floatVector(array);
	}
}
