package com.ixdaro.tech.jdbc.internal.read;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.SerializerException;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;
import com.fasterxml.jackson.databind.type.ArrayType;

import jakarta.annotation.Nullable;

/**
 * Abstract class providing logic to parse JSON strings representing arrays of primitives into
 * vectors.
 */
public abstract class AJsonArrayReader<ArrayT> implements IJdbcArrayToVectorReader {

	/** Message used when the value to parse is not a string. */
	static final String WRONG_TYPE_ERROR = "Expected a value of type String but found ";

	/** Type information of the underlying array. */
	private final ArrayType arrayType;

	/**
	 * Creator.
	 *
	 * @param arrayType a type-descriptor for the json string being parsed
	 */
	protected AJsonArrayReader(ArrayType arrayType) {
		// Fixed at construction; every call to read deserializes against this same array type.
		this.arrayType = arrayType;
	}

	/**
	 * Creates a vector from the given array.
	 *
	 * @param array a JAVA array
	 * @return a vector containing the same data
	 */
	protected abstract IVector createVector(final ArrayT array);

	/** {@inheritDoc} */
	@Override
	public IVector read(@Nullable final Object value) {
		// A null column value gives a null vector, while an empty JSON array still gives an empty
		// vector.
		if (value == null) {
			return null;
		} else if (value instanceof String) {
			return convertArrayToVector((String) value);
		} else {
			throw new IxdaRoRuntimeException(WRONG_TYPE_ERROR + value.getClass());
		}
	}

	private IVector convertArrayToVector(final String value) {
		final ArrayT array = deserialize(value);
		// If deserialization yields no array, return null rather than passing null to
		// createVector.
		if (array == null) {
			return null;
		} else {
			return createVector(array);
		}
	}

	/**
	 * Deserializes the given JSON array according to the array type.
	 *
	 * @param jsonArray the JSON representation of the array to deserialize
	 * @return the deserialized array
	 * @throws IxdaRoRuntimeException if an exception occurs during the deserialization process
	 */
	private ArrayT deserialize(final String jsonArray) {
		try {
			return JacksonSerializer.deserialize(arrayType, jsonArray);
		} catch (final SerializerException e) {
			// The message holds the full input string and the target type; only
			// SerializerException is translated, other exceptions propagate unchanged.
			final String message =
					MessageUtil.formMessage("Could not deserialize json {0} to type {1}", jsonArray, arrayType);
			throw new IxdaRoRuntimeException(message, e);
		}
	}
}
