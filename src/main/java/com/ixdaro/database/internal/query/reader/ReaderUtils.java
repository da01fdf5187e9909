package com.ixdaro.database.internal.query.reader;

/**
 * Conversions used by the readers of query results.
 */
public final class ReaderUtils {

	private ReaderUtils() {}

	/**
	 * Converts a double to a long: the nearest long, not the truncated one, so a value computed
	 * as 2.9999999 (a sum of doubles) reads as 3.
	 *
	 * @param value the double
	 * @return the nearest long
	 */
	public static long longFromDouble(final double value) {
		return Math.round(value);
	}
}
