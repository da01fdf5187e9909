package com.ixdaro.tech.bitmap.internal;

/** Iterates over increasing ints. */
public interface IIntIterator {

	boolean hasNext();

	/** The next int; the iterator moves past it. */
	int next();

	/** The next int, without moving. */
	int peek();

	/** Goes back to the first int. */
	void rewind();
}
