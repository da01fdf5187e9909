package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.datastore.private_.IRecordSetView;
import com.ixdaro.database.datastore.private_.query.IRowsIterator;

/**
 * Implementation of {@link IRowsIterator} backed by a {@link IRecordSetView}.
 */
public class RecordSetRowsIterator implements IRowsIterator {

	protected final IRecordSetView records;

	/**
	 * Correspond to {@link #records}'size
	 */
	protected int numRows = -1;

	/**
	 * -1 marks that no valid row is left; see hasNextRow.
	 */
	protected int nextRowId;

	/**
	 * @param records
	 * 		Records to iterate
	 */
	public RecordSetRowsIterator(IRecordSetView records) {
		this.records = records;
		// Positions the iterator on the first valid row before any call to nextRow.
		rewind();
	}

	/**
	 * @param row
	 * 		Last used record
	 *
	 * @return The index, in {@link #records}, of the next to use
	 */
	protected int computeNextRow(int row) {
		// Searches from the row after the given one, so passing -1 starts the search at row 0.
		return records.getNextValidRow(row + 1);
	}

	protected int computePreviousRow(int row) {
		return records.getPreviousValidRow(row - 1);
	}

	@Override
	public boolean hasNextRow() {
		// Relies on getNextValidRow returning -1 once no valid row remains.
		return nextRowId != -1;
	}

	@Override
	public int nextRow() {
		int rowId = nextRowId;

		this.nextRowId = computeNextRow(rowId);

		return rowId;
	}

	@Override
	public void rewind() {
		this.nextRowId = computeNextRow(-1);
	}

	@Override
	public int size() {
		// The full count is computed once and cached for later calls.
		if (numRows == -1) {
			numRows = records.computeNumValidRows();
		}

		return numRows;
	}

	@Override
	public int size(int limit) {
		// With a cached count, a limit of 0 or less means no limit. The limited count from the
		// view is not cached.
		if (numRows != -1) {
			return limit > 0 ? Math.min(limit, numRows) : numRows;
		} else {
			return records.computeNumValidRowsWithLimit(limit);
		}
	}

}
