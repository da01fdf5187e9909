package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.private_.record.flatten.IRecordFlattener;
import com.ixdaro.tech.core.internal.trove.impl.QIntArrayList;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;

import java.util.NoSuchElementException;

/** Stream of records for an incremental update of a selection. */
public class IncrementalRecordsStream extends ARecordsStream {

	/** List of the partition rows that impact the current selection. */
	protected RowsBlockCursor validRows;

	/**
	 * Constructor.
	 *
	 * @param recordFlattener
	 *            the record flattener to use to construct the records
	 * @param validRows
	 *            the rows valid for this records set
	 */
	public IncrementalRecordsStream(
			final IRecordFlattener recordFlattener,
			final TIntCollection validRows) {
		// Streams the given rows in blocks, each flattened into the caller's buffer.
		super(recordFlattener);
		// The cursor takes the collection's iterator once, so the rows are walked a single time
		// and cannot be rewound.
		this.validRows = new RowsBlockCursor(validRows);
	}

	@Override
	public boolean hasSomethingToRead() {
		return this.validRows.remaining();
	}

	@Override
	protected synchronized int doTransfer(final IWritableRecordBlock<? extends IRecordReader> recordsBuffer) {

		// Example: 2500 rows with a buffer capacity of 1024 transfer as 1024, 1024 and then 452
		// rows.
		final int numberOfRowsToTransfer =
				Math.min(this.validRows.remainingSize(), recordsBuffer.getCapacity());

		// This advances the shared cursor, so rows taken by one transfer are never seen by the
		// next.
		final TIntList rowsToTransfer = this.validRows.sub(numberOfRowsToTransfer);

		this.recordFlattener.flatten(
				rowsToTransfer.toArray(),
				numberOfRowsToTransfer,
				recordsBuffer);

		return numberOfRowsToTransfer;
	}

	@Override
	public void close() {
		// Nothing to do
	}

	/**
	 * A cursor for block iteration over a collection of rows.
	 */
	public static class RowsBlockCursor {
		/** Underlying collection. */
		protected final TIntCollection underlyingList;
		/** Underlying iterator. */
		protected final TIntIterator underlyingIterator;

		/**
		 * The number of rows already consumed.
		 */
		protected int currentPosition = 0;

		/**
		 * Constructor.
		 *
		 * @param underlying
		 *            the underlying rows collection
		 */
		public RowsBlockCursor(final TIntCollection underlying) {
			this.underlyingList = underlying;
			this.underlyingIterator = underlying.iterator();
		}

		/**
		 * Gets a block of rows of specified size. This method is synchronized (as there may be
		 * several ones in parallel from several scans).
		 *
		 * @param size
		 *            the requested block size
		 *
		 * @return a block of rows
		 */
		public synchronized TIntList sub(final int size) throws NoSuchElementException {
			// size must not exceed remainingSize(). Asking for more rows runs the iterator past
			// its end.
			final TIntList res = new QIntArrayList();

			for (int i = 0; i < size; i++) {
				// remainingSize() depends on this count staying equal to the number of rows taken
				// from the iterator.
				this.currentPosition++;
				res.add(this.underlyingIterator.next());

			}
			return res;
		}

		/** @return {@code true} iff the iterator has more elements. */
		public boolean remaining() {
			return this.underlyingIterator.hasNext();
		}

		/** @return the remaining size. */
		public int remainingSize() {
			// Relies on size() of the underlying collection; for a two-collection wrapper that is
			// the sum of both.
			return this.underlyingList.size() - this.currentPosition;
		}

	}

}
