package com.ixdaro.database.api.query;

import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * Listener of a streamed list view: receives the rows that enter, leave or change in the view.
 */
public interface IStreamListViewListener {

	/**
	 * Rows entered the view.
	 *
	 * @param records the rows
	 */
	void recordsAdded(IRecordBlock<? extends IRecordReader> records);

	/**
	 * Rows left the view.
	 *
	 * @param records the rows
	 */
	void recordsDeleted(IRecordBlock<? extends IRecordReader> records);

	/**
	 * Rows of the view changed.
	 *
	 * @param oldRecords the rows before the change
	 * @param newRecords the same rows after the change
	 */
	void recordsUpdated(
			IRecordBlock<? extends IRecordReader> oldRecords,
			IRecordBlock<? extends IRecordReader> newRecords);

	/** All rows left the view. */
	void truncate();
}
