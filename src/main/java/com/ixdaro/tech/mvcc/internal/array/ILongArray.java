package com.ixdaro.tech.mvcc.internal.array;

/**
 * Interface for a read-only array of longs.
 *
 */
public interface ILongArray {
	/** Default value for an empty slot in the array. */
	public static final long DEFAULT_EMPTY_VALUE = Long.MAX_VALUE;

	/**
	 * Returns the long at the given offset.
	 *
	 * @param index
	 *            The incrementing offset.
	 * @return The long corresponding to the slot at the given offset.
	 */
	public long getValue(int index);

	/**
	 * Fills the values that correspond to the given indices from the latter array into the given {@code values}
	 * array. The method is guaranteed to write the result at the index of the indicated position.
	 *
	 * @param indices
	 *            The indices defining the positions whose value is to be fetched.
	 * @param values
	 *            The output array into which the values are to be written. Elements at non-indicated positions remain
	 *            unchanged.
	 * @param length
	 *            The number of positions to process in the {@code indices} array (starting from index 0).
	 */
	public void transferValues(int[] indices, long[] values, int length);

	/**
	 * Returns the size of the array.
	 *
	 * @return The size of the array.
	 */
	public int size();

	/**
	 * Returns the value considered as "empty".
	 *
	 * @return The value corresponding to an empty slot.
	 */
	long getEmptyValue();
}
