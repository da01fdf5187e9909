/*
 * Holds one int as a statistic attribute, readable as int, long or text.
 */
package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.internal.AttributeTypes;

/** Statistic attribute holding an int. */
public class IntegerStatisticAttribute extends AStatisticAttribute {

	private final int value;

	public IntegerStatisticAttribute(final int value) {
		this.value = value;
	}

	@Override
	public int getType() {
		return AttributeTypes.TYPE_INT;
	}

	@Override
	public int asInt() {
		return this.value;
	}

	@Override
	public long asLong() {
		// Widens to long, so an int attribute also answers asLong, while a long attribute does not
		// answer asInt.
		return this.value;
	}

	@Override
	public String asText() {
		return String.valueOf(this.value);
	}
}
