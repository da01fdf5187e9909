package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IRecordSetTransaction;
import com.ixdaro.database.datastore.private_.IRecordSetVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.tech.bitmap.internal.impl.ChunkedBitmap;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

/**
 * Base class for the implementation of records transactions.
 *
 * @param <B> The type of records stored by the transaction.
 */
public abstract class ARecordSetTransaction<B extends ColumnarRecordSet> implements IRecordSetTransaction {

	/** Base being updated. */
	protected B base;
	/** Previous version of the base. */
	protected final B previousBase;

	/**
	 * Initial size of the previous version of the base. Initially same as
	 * {@link #baseInitialSize}.
	 */
	protected final int previousBaseInitialSize;

	/**
	 * Initial size of the base, before modifying it during this transaction. All
	 * rows greater than or equal to this index can be considered as created during
	 * this transaction.
	 */
	protected int baseInitialSize;

	/** The ID of the epoch associated to this transaction. */
	protected final long currentEpochId;

	/** The rows deleted during the transaction. */
	protected ChunkedBitmap deletions;

	/**
	 * Array composed of {@code int} from 0 to {@link IRecordFormat#getFieldCount()}
	 * .
	 */
	protected final int[] allFields;

	/** Constructor. */
	protected ARecordSetTransaction(B base, IEpoch epoch) {
		// base and previousBase start as the same object. base is not final, but rollback always
		// truncates previousBase, the record set this transaction started on.
		this.base = base;
		this.previousBase = base;
		// Rows at or beyond this size are the ones appended during this transaction;
		// createdInCurrentTransaction relies on this.
		this.baseInitialSize = base.size();
		this.previousBaseInitialSize = this.baseInitialSize;
		this.currentEpochId = epoch.getId();

		final IRecordFormat format = base.getRecordFormat();
		// Identity list of field positions: for 3 fields, {0, 1, 2}.
		this.allFields = new int[format.getFieldCount()];
		for (int i = 0; i < this.allFields.length; i++) {
			this.allFields[i] = i;
		}
	}

	@Override
	public ChunkedBitmap getDeletedRows() {
		return this.deletions;
	}

	@Override
	public int add(final IRecordReader recordReader) {
		return this.base.append(recordReader);
	}

	@Override
	public void delete(final int row) {
		if (this.deletions == null) {
			// Allocated lazily; null means no row has been deleted yet, which isEmpty, exists and
			// hasAliveRecords rely on. Initial capacity fits the first row deleted: row 9 gives
			// 10.
			this.deletions = new ChunkedBitmap(row + 1);
		}
		this.deletions.set(row);
	}

	@Override
	public boolean isEmpty() {
		// Empty only when nothing was deleted and no row was appended since the transaction
		// started.
		return this.deletions == null && this.baseInitialSize == this.base.size();
	}

	@Override
	public boolean exists(final int row) {
		// Order matters: bounds first, then this transaction's deletions; appended rows then exist
		// outright, while older rows are checked against the base at this epoch, limited to the
		// initial size.
		if (row >= this.base.size()) {
			return false;
		}
		final ChunkedBitmap deletions = this.deletions;
		final boolean rowWasDeleted = deletions != null && deletions.get(row);
		if (rowWasDeleted) {
			return false;
		} else if (row >= this.baseInitialSize) {
			return true;
		} else {
			return this.base.exists(row, this.currentEpochId, this.baseInitialSize);
		}
	}

	@Override
	public int getNextValidRow(final int row) {
		final int recordSize = this.base.size();
		final ChunkedBitmap deletions = this.deletions;
		for (int nextRow = row; nextRow < recordSize; nextRow++) {
			if (nextRow < this.baseInitialSize) {
				// Next row of the base visible at this epoch among the initial rows, or -1 when
				// there is none.
				final int currentVRow = this.base.getNextValidRow(nextRow, this.currentEpochId, this.baseInitialSize);
				if (currentVRow == -1 && this.baseInitialSize != recordSize) {
					// There no more valid row among this transaction base rows, but maybe
					// there are some rows created in the transaction.
					nextRow = this.baseInitialSize;
				} else if (currentVRow == -1) {
					// There no more valid row on this transaction base, and there no more rows
					// created during the transaction.
					return -1;
				} else {
					// The row found is still checked against this transaction's deletions below;
					// if deleted, the loop moves on from the next row.
					nextRow = currentVRow;
				}
			}
			// Appended rows are valid unless deleted in this transaction.
			if (deletions == null || !deletions.get(nextRow)) {
				return nextRow;
			}
		}
		// We found no valid row, we return -1.
		return -1;
	}

	@Override
	public int getPreviousValidRow(int row) {
		throw new UnsupportedOperationException("This is not supported on transactions yet.");
	}

	/**
	 * Assert on the existence of all specified rows IN THIS TRANSACTION.
	 * <b>WARNING</b> : the existence in this transaction does not necessarily mean
	 * the existence in the global store as of now.
	 *
	 * @param rows    The rows.
	 * @param numRows The number of rows.
	 */
	@SuppressWarnings("boxing")
	public void checkExist(final int[] rows, final int numRows) {
		final int size = size();
		for (int i = 0; i < numRows; i++) {
			// Entries equal to Integer.MAX_VALUE are skipped. Only the upper bound is checked, not
			// deletions or epoch visibility.
			if (rows[i] != Integer.MAX_VALUE && rows[i] >= size) {
				throw new IllegalArgumentException("Row " + rows[i] + " (at index " + i
						+ ") does not exist in this transaction " + this);
			}
		}
	}

	@Override
	public IRecordReader read(final int row) {
		// Rows absent or deleted in this transaction read as null; readDeleted reads the base
		// without that check.
		return exists(row) ? this.readDeleted(row) : null;
	}

	@Override
	public IRecordReader readDeleted(final int row) {
		return this.base.read(row);
	}

	@Override
	public int[] readDictionarizedFields(final int row, final int[] selectedFields) {
		return exists(row) ? this.readDictionarizedFieldsDeleted(row, selectedFields) : null;
	}

	@Override
	public int[] readDictionarizedFieldsDeleted(final int row, final int[] selectedFields) {
		return this.base.readDictionarizedFields(row, selectedFields);
	}

	@SuppressWarnings("javadoc")
	@Override
	public void transfer(final int[] fromRows, final int[] fromFields, final IWritableRecordBlock<?> toRecords,
			final int[] toFields, final int numRows) {
		// Only check the rows when assertions are enabled
		boolean assertEnabled = false;
		// The assignment inside assert runs only when assertions are enabled, so the row check
		// costs nothing otherwise.
		assert assertEnabled = true;
		if (assertEnabled) {
			checkExist(fromRows, numRows);
		}

		this.base.transfer(fromRows, fromFields, toRecords, toFields, numRows);
	}

	@Override
	public int size() {
		return this.base.size();
	}

	@Override
	public void prepareCommit(final IEpoch epoch) {
		// Nothing specific to do here.
	}

	@Override
	public void commit(final IEpoch epoch) {
		// deletions is null when no row was deleted in this transaction.
		this.base.commit(this.baseInitialSize, epoch, this.deletions);
	}

	@Override
	public void rollback() {
		// Drops the deletions and truncates previousBase back to its size at construction,
		// discarding rows appended since.
		this.deletions = null;
		this.previousBase.truncate(this.previousBaseInitialSize);
	}

	/**
	 * @return The structure of records.
	 */
	@Override
	public IRecordFormat getRecordFormat() {
		return this.base.getRecordFormat();
	}

	/**
	 * Deletes all records contained in the specified record set from the given
	 * transaction.
	 *
	 * @param records     The records.
	 * @param transaction The transaction to be deleted from.
	 */
	protected void removeAll(final IRecordSetVersion records, final IStorePartitionTransaction transaction) {
		records.scan((row, scannedRecord) -> {
			// The callback returns true for every record and deletes each one with the
			// transaction's current impact.
			transaction.deleteRecord(row, scannedRecord, transaction.getImpact());
			return true;
		});
	}

	/**
	 * Add all records contained in the specified record set to the given
	 * transaction.
	 *
	 * @param records     The records.
	 * @param transaction The transaction.
	 */
	protected void addAll(final IRecordSetVersion records, final IStorePartitionTransaction transaction) {
		records.scan((row, r) -> {
			transaction.addRecord(r, transaction.getImpact());
			return true;
		});
	}

	@Override
	public boolean createdInCurrentTransaction(int row) {
		// Appended rows are numbered from the initial size upward, so a bound check is enough.
		return row >= this.baseInitialSize;
	}

	@Override
	public boolean hasAliveRecords() {
		// The base answers whether every row is deleted; when nothing was deleted it is asked with an
		// empty set of deletions.
		return !this.base.hasAliveRecords(this.previousBaseInitialSize,
				this.deletions == null ? new ChunkedBitmap(1) : this.deletions);
	}
}
