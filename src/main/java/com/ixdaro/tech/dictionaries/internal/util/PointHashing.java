package com.ixdaro.tech.dictionaries.internal.util;

import com.ixdaro.tech.dictionaries.internal.IPointList;
import com.ixdaro.tech.dictionaries.private_.impl.AChristmasDictionary;

/**
 * The hash of a point (an array of int coordinates), the same whether the point is held in an
 * array or in a point list.
 */
public final class PointHashing {

	private PointHashing() {
	}

	/** @return the hash of the coordinates */
	public static int hashCode(final int[] coordinates) {
		int h = 1;
		for (final int c : coordinates) {
			h = 31 * h + c;
		}
		return AChristmasDictionary.regularizeHash(h);
	}

	/** @return the hash of the point whose coordinate {@code c} is {@code key[mapping[c]]} */
	public static int hashCode(final int[] key, final int[] mapping) {
		int h = 1;
		for (final int m : mapping) {
			h = 31 * h + key[m];
		}
		return AChristmasDictionary.regularizeHash(h);
	}

	/** @return the hash of the coordinates {@code filter[i]} of the point of the list */
	public static int hashCode(final IPointList points, final int position, final int[] filter) {
		int h = 1;
		for (final int c : filter) {
			h = 31 * h + points.readCoordinate(position, c);
		}
		return AChristmasDictionary.regularizeHash(h);
	}
}
