package com.ixdaro.database.internal.config;

import java.util.Comparator;

import lombok.Value;

/**
 * A version given by a major and a minor number.
 */
@Value(staticConstructor = "of")
public class TwoDigitsVersion implements Comparable<TwoDigitsVersion> {

	private static final Comparator<TwoDigitsVersion> ORDER =
			Comparator.comparingInt(TwoDigitsVersion::getMajor).thenComparingInt(TwoDigitsVersion::getMinor);

	/** The major number. */
	int major;

	/** The minor number. */
	int minor;

	@Override
	public int compareTo(final TwoDigitsVersion other) {
		return ORDER.compare(this, other);
	}

	@Override
	public String toString() {
		return this.major + "." + this.minor;
	}
}
