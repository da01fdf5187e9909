/*
 * Holds a String array as a statistic attribute, readable only through asStringArray and asText.
 */
package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.internal.AttributeTypes;

/** Statistic attribute holding a String[]. */
public class StringArrayStatisticAttribute extends AStatisticAttribute {

	private final String[] value;

	public StringArrayStatisticAttribute(final String[] value) {
		this.value = value;
	}

	@Override
	public int getType() {
		return AttributeTypes.TYPE_STRING_ARRAY;
	}

	@Override
	public String[] asStringArray() {
		// Returns a clone, so callers changing the returned array leave the stored one as it was.
		return this.value.clone();
	}

	@Override
	public String asText() {
		return java.util.Arrays.toString(this.value);
	}
}
