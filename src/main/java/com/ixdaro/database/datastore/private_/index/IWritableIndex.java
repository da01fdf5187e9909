package com.ixdaro.database.datastore.private_.index;

/**
 * A writable {@link IIndex}.
 *
 */
public interface IWritableIndex {

	/**
	 * Indexes a row for the given key.
	 *
	 * @param row the row to index
	 * @param key the key of the row
	 */
	void index(int row, final int key);

	/**
	 * Drops indexation for the given row.
	 *
	 * @param row the row to deindex
	 * @param nextValue the value following the removal
	 */
	void remove(int row, final int nextValue);

}
