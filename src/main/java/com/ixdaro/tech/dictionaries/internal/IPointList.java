package com.ixdaro.tech.dictionaries.internal;

import com.ixdaro.tech.dictionaries.internal.impl.Point;

import java.io.Serializable;

/**
 * A list of points: fixed-length arrays of int coordinates, by position.
 */
public interface IPointList extends Serializable {

	/** @return the number of points */
	int size();

	/** @return the number of coordinates of each point */
	int getColumnCount();

	/** @return the number of coordinates of the point */
	int readLength(int pointPosition);

	/** @return the point at the position */
	Point readPoint(int pointPosition);

	/** @return a new array of the coordinates of the point */
	int[] readCoordinates(int pointPosition);

	/** @return one coordinate of the point */
	int readCoordinate(int pointPosition, int coordinateIndex);

	/** Writes the coordinates of the point into the array. */
	void transferCoordinates(int pointPosition, int[] coordinates);

	/** Writes the coordinates {@code filter[i]} of the point into {@code coordinates[i]}. */
	void transferCoordinates(int pointPosition, int[] filter, int[] coordinates);

	/** @return the hash of the point */
	int readHashCode(int pointPosition);

	/** @return whether the two points have the same coordinate */
	default boolean equals(final int position1, final int position2, final int coordinate) {
		return readCoordinate(position1, coordinate) == readCoordinate(position2, coordinate);
	}

	/** @return whether the two points have the same coordinates in the filter */
	default boolean equals(final int position1, final int position2, final int[] filter) {
		for (final int c : filter) {
			if (!equals(position1, position2, c)) {
				return false;
			}
		}
		return true;
	}

	/** @return whether the point has the given coordinates */
	default boolean equals(final int position, final int[] coordinates) {
		for (int c = 0; c < coordinates.length; c++) {
			if (readCoordinate(position, c) != coordinates[c]) {
				return false;
			}
		}
		return true;
	}

	/** @return whether the coordinates {@code filter[i]} of the point are {@code coordinates[i]} */
	default boolean equals(final int position, final int[] filter, final int[] coordinates) {
		for (int i = 0; i < filter.length; i++) {
			if (readCoordinate(position, filter[i]) != coordinates[i]) {
				return false;
			}
		}
		return true;
	}
}
