/*
 * Holds an int array as a statistic attribute, readable only through asIntArray and asText.
 */
package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.internal.AttributeTypes;

/** Statistic attribute holding an int[]. */
public class IntegerArrayStatisticAttribute extends AStatisticAttribute {

	private final int[] value;

	public IntegerArrayStatisticAttribute(final int[] value) {
		this.value = value;
	}

	@Override
	public int getType() {
		return AttributeTypes.TYPE_INT_ARRAY;
	}

	@Override
	public int[] asIntArray() {
		// Returns a clone, so changes to the returned array do not reach the stored one.
		return this.value.clone();
	}

	@Override
	public String asText() {
		return java.util.Arrays.toString(this.value);
	}
}
