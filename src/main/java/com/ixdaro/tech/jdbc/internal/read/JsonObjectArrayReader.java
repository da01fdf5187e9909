package com.ixdaro.tech.jdbc.internal.read;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;

/**
 * Reads {@link String JSON}s into object vectors.
 *
 * @see JsonDoubleArrayReader
 * @see JsonFloatArrayReader
 * @see JsonIntegerArrayReader
 * @see JsonLongArrayReader
 */
public class JsonObjectArrayReader extends AJsonArrayReader<Object[]> {

	/**
	 * Creator.
	 *
	 * @param contentClass the class of the objects inside the array that will be parsed
	 */
	public JsonObjectArrayReader(final Class<?> contentClass) {
		// The array type uses contentClass, so deserialize yields an array of that class, held as
		// Object[]; each element is mapped to contentClass.
		super(
				JacksonSerializer.getObjectMapper()
						.getTypeFactory()
						.constructArrayType(contentClass));
	}

	/** {@inheritDoc} */
	@Override
	protected IVector createVector(final Object[] array) {
		return ArrayVectorUtils.objectVector(array);
	}
}
