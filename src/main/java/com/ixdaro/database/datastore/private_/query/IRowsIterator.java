package com.ixdaro.database.datastore.private_.query;

/** Iterator-like for iterating over rows matching some query. */
public interface IRowsIterator {

	/**
	 * Check if the query has any more matching rows.
	 *
	 * @return <code>true</code> if the query has any more matching rows, <code>false</code> otherwise
	 */
	boolean hasNextRow();

	/**
	 * Return the next row matching the query.
	 *
	 * @return the next row matching the query
	 */
	int nextRow();

	/** Reset the cursor to its initial state. */
	void rewind();

	/**
	 * Compute the number of elements in the set, and reset it.
	 *
	 * @return the size of the iterator
	 */
	int size();

	/**
	 * Compute a lower bound for the number of elements in the set, without consuming it.
	 *
	 * @param lowerBound the value to return if the actual size is bigger
	 * @return the size of the iterator or the limit
	 */
	int size(int lowerBound);

}
