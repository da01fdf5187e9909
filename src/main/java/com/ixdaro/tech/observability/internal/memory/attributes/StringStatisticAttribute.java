/*
 * Holds text as a statistic attribute, the fallback of AStatisticAttribute.of; asText returns it,
 * and every typed accessor, asStringArray included, throws.
 */
package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.internal.AttributeTypes;

/** Statistic attribute holding a String. */
public class StringStatisticAttribute extends AStatisticAttribute {

	private final String value;

	public StringStatisticAttribute(final String value) {
		this.value = value;
	}

	@Override
	public int getType() {
		return AttributeTypes.TYPE_STRING;
	}

	@Override
	public String asText() {
		return this.value;
	}
}
