package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IInternalRecordSetVersion;
import com.ixdaro.database.datastore.private_.IRecordSetBase;
import com.ixdaro.database.datastore.private_.IRecordSetTransaction;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.ABasedVersion;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

/**
 * Base class for the implementation of records versions.
 *
 * @param <V> The type of the record set version.
 * @param <B> The type of the records stored by the version.
 * @param <T> The type of the transaction this version is based on.
 */
public abstract class ARecordSetVersion<V extends ARecordSetVersion<V, B, T>, B extends IRecordSetBase, T extends IRecordSetTransaction>
		extends ABasedVersion<V, B, T>
		implements IInternalRecordSetVersion {

	/** How many rows constitutes this version. */
	protected final int size;

	/**
	 * Constructor.
	 *
	 * @param base  The underlying records.
	 * @param size  The number of rows in the version.
	 * @param epoch The epoch with which this version is associated.
	 */
	protected ARecordSetVersion(B base, int size, final IEpoch epoch) {
		super(epoch, base);
		// size() reports this value, not the current size of the base.
		this.size = size;
	}

	@Override
	public int size() {
		return this.size;
	}

	/**
	 * Security assertion on the existence of all specified rows.
	 *
	 * @param rows    The row identifiers.
	 * @param numRows The number of rows to read.
	 * @return {@code true}.
	 */
	@SuppressWarnings("boxing")
	public boolean checkExist(final int[] rows, final int numRows) {
		for (int i = 0; i < numRows; i++) {
			final int row = rows[i];
			// Entries equal to Integer.MAX_VALUE are skipped. A missing row throws rather than
			// returning false.
			if (row != Integer.MAX_VALUE && !exists(row)) {
				throw new IllegalArgumentException("Row " + row + " (at index " + i
						+ ") does not exist in this version " + this);
			}
		}
		// Always true, so the method can be called inside an assert statement.
		return true;
	}

	@Override
	public IRecordReader read(final int row) {
		// Rows that do not exist in this version read as null.
		return exists(row) ? this.base.read(row) : null;
	}

	@Override
	public int[] readDictionarizedFields(final int row, final int[] selectedFields) {
		return exists(row) ? this.base.readDictionarizedFields(row, selectedFields) : null;
	}

	@Override
	public void transfer(final int[] fromRows, final int[] fromFields, final IWritableRecordBlock<?> toRecords,
			final int[] toFields, final int numRows) {
		// Inside assert, so the check is skipped entirely when assertions are disabled.
		assert checkExist(fromRows, numRows);

		this.base.transfer(fromRows, fromFields, toRecords, toFields, numRows);
	}

	@Override
	public String toString() {
		return "Version (" + this.epoch.toHumanString() + ") of " + this.base;
	}
}
