package com.ixdaro.database.internal.config;

import lombok.Value;

/**
 * A version given by one number (a major version).
 */
@Value
public class SingleDigitVersion implements Comparable<SingleDigitVersion> {

	/** The version number. */
	int version;

	@Override
	public int compareTo(final SingleDigitVersion other) {
		return Integer.compare(this.version, other.version);
	}

	@Override
	public String toString() {
		return Integer.toString(this.version);
	}
}
