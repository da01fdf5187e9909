package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.internal.AttributeTypes;

/** Statistic attribute holding a double. */
public class DoubleStatisticAttribute extends AStatisticAttribute {

	private final double value;

	public DoubleStatisticAttribute(final double value) {
		this.value = value;
	}

	@Override
	public int getType() {
		return AttributeTypes.TYPE_DOUBLE;
	}

	@Override
	public double asDouble() {
		return this.value;
	}

	@Override
	public String asText() {
		return String.valueOf(this.value);
	}
}
