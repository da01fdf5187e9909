package com.ixdaro.tech.dictionaries.internal.impl;

/**
 * An on-heap dictionary of points of a fixed length that keeps the hash of each point.
 */
public class IntegerArrayDictionaryWithHash extends BucketedIntegerArrayDictionary {

	private static final long serialVersionUID = 1L;

	/** Points per bucket. */
	protected static final int BUCKET_SIZE = 1024;

	/**
	 * @param pointLength the number of coordinates of each point
	 */
	public IntegerArrayDictionaryWithHash(final int pointLength) {
		super(pointLength, BUCKET_SIZE, 16);
	}
}
