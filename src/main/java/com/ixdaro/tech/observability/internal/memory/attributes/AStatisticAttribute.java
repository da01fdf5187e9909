/*
 * Wraps raw statistic values into typed attributes and gives every typed accessor a default that
 * throws UnsupportedOperationException, so each subclass overrides only the accessors matching its
 * type code, along with getType and asText. The error message and toString both read asText from
 * the subclass.
 */
package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.api.memory.IStatisticAttribute;
import com.ixdaro.tech.observability.internal.AttributeTypes;

/**
 * Base of the statistic attributes: every accessor that does not match the attribute type throws
 * {@link UnsupportedOperationException}.
 */
public abstract class AStatisticAttribute implements IStatisticAttribute {

	/**
	 * Wraps a value into the attribute of its type. Values of other types are kept as text.
	 *
	 * @param value the value
	 * @return the attribute
	 */
	public static IStatisticAttribute of(final Object value) {
		// An attribute is returned as is, so wrapping an attribute twice does not nest it.
		if (value instanceof IStatisticAttribute attribute) {
			return attribute;
		} else if (value instanceof Integer i) {
			return new IntegerStatisticAttribute(i);
		} else if (value instanceof Long l) {
			return new LongStatisticAttribute(l);
		} else if (value instanceof Boolean b) {
			return new BooleanStatisticAttribute(b);
		} else if (value instanceof int[] array) {
			return new IntegerArrayStatisticAttribute(array);
		} else if (value instanceof String[] array) {
			return new StringArrayStatisticAttribute(array);
		} else {
			// Null and any unmatched type, such as a Double or a long[], end here; null becomes
			// the text "null" through String.valueOf.
			return new StringStatisticAttribute(String.valueOf(value));
		}
	}

	@Override
	public boolean isArray() {
		// Decided only from the type code the subclass returns.
		return AttributeTypes.isArray(getType());
	}

	/**
	 * Builds the exception each default accessor throws, naming the asked type, the attribute text
	 * and its type string.
	 */
	private UnsupportedOperationException mismatch(final String asked) {
		return new UnsupportedOperationException(
				"The attribute " + asText() + " of type " + AttributeTypes.getTypeString(getType()) + " is not a " + asked);
	}

	@Override
	public int asInt() {
		throw mismatch("int");
	}

	@Override
	public int[] asIntArray() {
		throw mismatch("int[]");
	}

	@Override
	public long asLong() {
		throw mismatch("long");
	}

	@Override
	public long[] asLongArray() {
		throw mismatch("long[]");
	}

	@Override
	public boolean asBoolean() {
		throw mismatch("boolean");
	}

	@Override
	public boolean[] asBooleanArray() {
		throw mismatch("boolean[]");
	}

	@Override
	public float asFloat() {
		throw mismatch("float");
	}

	@Override
	public float[] asFloatArray() {
		throw mismatch("float[]");
	}

	@Override
	public double asDouble() {
		throw mismatch("double");
	}

	@Override
	public double[] asDoubleArray() {
		throw mismatch("double[]");
	}

	@Override
	public String[] asStringArray() {
		throw mismatch("String[]");
	}

	@Override
	public String toString() {
		return asText();
	}
}
