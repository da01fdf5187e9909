package com.ixdaro.tech.jdbc.internal.read;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;

/**
 * Reads {@link String JSON}s into double vectors.
 *
 * @see JsonFloatArrayReader
 * @see JsonIntegerArrayReader
 * @see JsonLongArrayReader
 * @see JsonObjectArrayReader
 */
public class JsonDoubleArrayReader extends AJsonArrayReader<double[]> {

	/** Creator. */
	public JsonDoubleArrayReader() {
		// The type is built once from JacksonSerializer's mapper; the input string must be a JSON
		// array of numbers, as in [1.5, 2].
		super(
				JacksonSerializer.getObjectMapper()
						.getTypeFactory()
						.constructArrayType(double.class));
	}

	/** {@inheritDoc} */
	@Override
	protected IVector createVector(final double[] array) {
		return ArrayVectorUtils.doubleVector(array);
	}
}
