package com.ixdaro.tech.dictionaries.internal.impl;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A point: an array of int coordinates, compared by content.
 */
public class Point implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The coordinates. */
	protected final int[] coordinates;

	/**
	 * @param coordinates the coordinates, kept as given
	 */
	public Point(final int[] coordinates) {
		this.coordinates = coordinates;
	}

	@Override
	public boolean equals(final Object other) {
		return other instanceof Point point && Arrays.equals(this.coordinates, point.coordinates);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.coordinates);
	}

	@Override
	public String toString() {
		return Arrays.toString(this.coordinates);
	}
}
