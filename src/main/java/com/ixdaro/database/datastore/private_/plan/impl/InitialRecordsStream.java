package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.private_.IRecordSetView;
import com.ixdaro.database.datastore.private_.record.flatten.IRecordFlattener;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

/**
 * Record stream flattening the rows produced by a cursor.
 *
 */
public class InitialRecordsStream extends ARecordsStream {

	/**
	 * Cursor producing the row of items to read and flatten.
	 */
	protected final ICursor rowsCursor;
	/**
	 * Records to read.
	 */
	protected final IRecordSetView transactionRecords;

	/**
	 * Constructor.
	 *
	 * @param rowsCursor         Cursor producing the row of items to read and flatten.
	 * @param recordFlattener    Flattener used to produce the {@link IRecordReader}s.
	 * @param transactionRecords Records to read.
	 */
	public InitialRecordsStream(final ICursor rowsCursor,
			final IRecordFlattener recordFlattener,
			final IRecordSetView transactionRecords) {
		super(recordFlattener);
		this.rowsCursor = rowsCursor;
		this.transactionRecords = transactionRecords;
	}

	@Override
	public boolean hasSomethingToRead() {
		// True while the cursor still has rows; the cursor position is not moved.
		return this.rowsCursor.hasNext();
	}

	/**
	 * Synchronized so that concurrent transfers take disjoint runs of cursor rows.
	 */
	@Override
	protected synchronized int doTransfer(final IWritableRecordBlock<? extends IRecordReader> recordsBuffer) {
		int bufferIdx = 0;
		// Sized to the block capacity, so one call fills at most one block. The capacity must be
		// at least 1, otherwise the first row write overflows this array.
		final int[] rowsBuffer = new int[recordsBuffer.getCapacity()];
		final ICursor currentRowsCursor = this.rowsCursor;
		while (currentRowsCursor.next()) {
			rowsBuffer[bufferIdx++] = currentRowsCursor.getCurrentRow();
			// Stops as soon as the block is full; the cursor rows that remain are left for the
			// next call.
			if (bufferIdx >= rowsBuffer.length) {
				this.recordFlattener.flatten(rowsBuffer, bufferIdx, recordsBuffer);
				return bufferIdx;
			}
		}
		// Flatten the remaining rows
		if (bufferIdx > 0) {
			this.recordFlattener.flatten(rowsBuffer, bufferIdx, recordsBuffer);
		}
		// Returns 0 once the cursor is exhausted, and callers use that 0 as the end signal.
		return bufferIdx;
	}

	@Override
	public void close() {
		this.rowsCursor.close();
	}
}
