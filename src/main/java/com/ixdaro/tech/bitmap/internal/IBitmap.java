package com.ixdaro.tech.bitmap.internal;

/** A set of non-negative ints (rows). */
public interface IBitmap {

	/** Whether the bit is set. */
	boolean get(int bit);

	/** Sets a bit. */
	void set(int bit);

	/** Number of set bits. */
	int cardinality();

	boolean isEmpty();

	/** The greatest set bit, or -1 when empty. */
	int getLast();

	/** Iterator over the set bits. */
	IBitmapIterator getIterator();

	/**
	 * Calls the procedure on each set bit in increasing order, until it returns false.
	 *
	 * @return true when every set bit was visited
	 */
	boolean forEachBit(IMatchProcedure procedure);

	/** A new bitmap of the bits set in this one or in the other. */
	IBitmap or(IBitmap other);

	/** A new bitmap of the bits set in both this one and the other. */
	IBitmap and(IBitmap other);
}
