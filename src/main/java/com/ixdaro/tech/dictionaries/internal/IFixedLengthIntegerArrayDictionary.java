package com.ixdaro.tech.dictionaries.internal;

import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

/**
 * A dictionary of points: int arrays all of the same length.
 */
public interface IFixedLengthIntegerArrayDictionary extends IWritableDictionary<int[]>, IPointList {

	@Override
	int size();

	/** @return the number of coordinates of each point */
	int getPointLength();

	/**
	 * Maps the point.
	 *
	 * @return its position in the low 32 bits, with bit 33 set when the point was added by this
	 *         call and bit 34 set when the array of the point is not kept by the dictionary
	 */
	long mapWithFlags(int[] point);
}
