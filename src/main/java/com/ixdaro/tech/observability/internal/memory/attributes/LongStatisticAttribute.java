/*
 * Holds one long as a statistic attribute; only asLong and asText read it, so asInt throws even
 * when the value would fit in an int.
 */
package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.internal.AttributeTypes;

/** Statistic attribute holding a long. */
public class LongStatisticAttribute extends AStatisticAttribute {

	private final long value;

	public LongStatisticAttribute(final long value) {
		this.value = value;
	}

	@Override
	public int getType() {
		return AttributeTypes.TYPE_LONG;
	}

	@Override
	public long asLong() {
		return this.value;
	}

	@Override
	public String asText() {
		return String.valueOf(this.value);
	}
}
