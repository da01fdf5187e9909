package com.ixdaro.tech.bitmap.internal;

/** Iterates over the set bits of a bitmap, in increasing order. */
public interface IBitmapIterator extends IIntIterator {

	/** Moves to the first set bit greater than or equal to {@code bit}. */
	void jumpTo(int bit);
}
