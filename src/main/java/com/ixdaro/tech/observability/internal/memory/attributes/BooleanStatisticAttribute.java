/*
 * Holds one boolean as a statistic attribute; only asBoolean and asText read it, and every other
 * typed accessor throws through the base class.
 */
package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.internal.AttributeTypes;

/** Statistic attribute holding a boolean. */
public class BooleanStatisticAttribute extends AStatisticAttribute {

	private final boolean value;

	public BooleanStatisticAttribute(final boolean value) {
		this.value = value;
	}

	@Override
	public int getType() {
		return AttributeTypes.TYPE_BOOLEAN;
	}

	@Override
	public boolean asBoolean() {
		return this.value;
	}

	@Override
	public String asText() {
		return String.valueOf(this.value);
	}
}
