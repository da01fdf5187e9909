package com.ixdaro.tech.mvcc.internal.array;

/**
 * Interface for a writable array of longs. If the premise of "array" fails at some point, the
 * methods of that class can throw {@link IndexOutOfBoundsException}.
 *
 */
public interface IWritableLongArray extends ILongArray {

	/**
	 * Sets the given value at the given offset.
	 *
	 * @param index
	 *            The offset where to set.
	 * @param value
	 *            The value to set.
	 */
	public void set(int index, long value);
}
