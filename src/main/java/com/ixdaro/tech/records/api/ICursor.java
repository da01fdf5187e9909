package com.ixdaro.tech.records.api;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A cursor over records: {@link #next()} moves to the next record, then {@link #getRecord()} reads
 * it.
 */
public interface ICursor extends Iterable<IRecordReader>, AutoCloseable {

	/** Moves to the next record. @return false when there is none */
	boolean next();

	/** @return whether {@link #next()} would move to a record */
	boolean hasNext();

	/** @return the current record */
	IRecordReader getRecord();

	/** @return the row of the current record in its source */
	int getCurrentRow();

	/** @return the format of the records */
	IRecordFormat getRecordFormat();

	/**
	 * Moves up to {@code maxRows} records into the block (indices 0, 1, ...), and their rows into
	 * {@code rowsBuffer}.
	 *
	 * @return the number of records moved
	 */
	int transfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer, int[] rowsBuffer, int maxRows);

	/** Releases the resources of the cursor. */
	@Override
	void close();

	/** Iterates over the remaining records; each record is only valid until the next one. */
	@Override
	default Iterator<IRecordReader> iterator() {
		return new Iterator<>() {
			@Override
			public boolean hasNext() {
				return ICursor.this.hasNext();
			}

			@Override
			public IRecordReader next() {
				if (!ICursor.this.next()) {
					throw new NoSuchElementException();
				}
				return ICursor.this.getRecord();
			}
		};
	}
}
