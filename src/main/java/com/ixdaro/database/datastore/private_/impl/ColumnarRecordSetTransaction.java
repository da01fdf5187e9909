/*
 * Transaction view over a columnar record set. Scans and equality or set lookups are sent to the
 * base together with this transaction's deletions. Drop replaces the base with an empty spawn and
 * marks it as dropped. revertToVersion makes the current partition transaction match a target
 * version. It reverses the base's diff when the target shares this base, and otherwise deletes
 * every current record and adds every target record. In-place updates go through a row writer that
 * asks this transaction whether a row was created within it.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IRecordSetVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.record.IInPlaceWritableRecordSet;
import com.ixdaro.database.datastore.private_.record.IRecordProcedure;
import com.ixdaro.database.datastore.private_.record.IWritableRecordSet;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Set;
import java.util.logging.Logger;

/**
 * <p>Transaction for a {@link ColumnarRecordSet}.</p>
 *
 */
public class ColumnarRecordSetTransaction extends ARecordSetTransaction<ColumnarRecordSet> {

	/** Logger. */
	protected static final Logger logger = Logger.getLogger(ColumnarRecordSetTransaction.class.getName());

	/**
	 * The base was dropped and now replaced by a new base of size 0, instead of the original version.
	 */
	protected boolean baseDropped = false;

	/**
	 * Constructs a columnar transaction on a given columnar recordset.
	 *
	 * @param base The base record set.
	 * @param epoch The associated epoch.
	 */
	public ColumnarRecordSetTransaction(ColumnarRecordSet base, IEpoch epoch) {
		super(base, epoch);
	}

	/**
	 * After the swap, the initial size is reset to 0 and the deletions are cleared, since both
	 * described the old base; baseDropped records that a drop happened.
	 */
	@Override
	public void drop() {
		// Replace the base with a newly created empty one
		this.base = this.base.spawnEmpty();
		this.baseInitialSize = 0;
		this.deletions = null;
		this.baseDropped = true;
	}

	@Override
	public boolean isRecordSetStillEmptyAfterDrop() {
		// True only if the base was dropped and nothing has been added to the new base since.
		return this.baseDropped && this.base.size() == 0;
	}

	@Override
	public boolean isEmpty() {
		// A dropped base is never reported as empty, even when its new base has no rows; that case
		// is reported by isRecordSetStillEmptyAfterDrop instead.
		return !this.baseDropped && super.isEmpty();
	}

	@Override
	public void scan(IRecordProcedure procedure) {
		scan(procedure, null);
	}

	@Override
	public void scan(IRecordProcedure procedure, IBitmap filteredRows) {
		// -1 is passed where scanNonNull passes the field to check for null; the transaction's
		// deletions are passed in both cases.
		this.base.scanInTransaction(procedure, filteredRows, -1, this.deletions);
	}

	@Override
	public void scanNonNull(IRecordProcedure procedure, int nullCheckField, IBitmap filteredRows) {
		this.base.scanInTransaction(procedure, filteredRows, nullCheckField, this.deletions);
	}

	@Override
	public void findRowsFromVersion(
			long previousEpoch,
			IStorePartitionVersion previousVersion,
			IStorePartitionUpdate storePartitionUpdate) {
		// This always throws; finding rows from a previous version is not supported by this class.
		throw new UnsupportedOperationException(
				this.getClass().getSimpleName() + " cannot find the rows from a previous version until the current transaction. To find the rows until "
						+ "the current version, use a "
						+ ColumnarRecordSetVersion.class.getSimpleName() + " instead.");
	}

	@Override
	public IBitmap findRowsEqualTo(int fieldIndex, Object value, IBitmap filter, int limit) {
		return this.base.findRowsInTransactionEqualTo(fieldIndex, value, limit, filter, this.deletions);
	}

	@Override
	public void findRowsEqualTo(int fieldIndex, Object value, IBitmap filter, IBitmap result) {
		this.base.findRowsEqualTo(fieldIndex, value, filter, result);
	}

	@Override
	public IBitmap findRowsInSet(int fieldIndex, Set<Object> values, IBitmap filter, int limit) {
		return this.base.findRowsInTransactionInSet(fieldIndex, values, limit, filter, this.deletions);
	}

	@Override
	public void revertToVersion(
			IRecordSetVersion targetVersion,
			IStorePartitionTransaction currentStorePartitionTransaction) {
		// A null target reverts to epoch 0 and size 0; for example, a target of size 5 at epoch 7
		// undoes every change made to this base after epoch 7.
		if (targetVersion == null || targetVersion.getBase() == this.base) {
			// We can reverse the diff directly
			final int targetEpochSize = targetVersion != null ? targetVersion.size() : 0;
			final long targetEpochId = targetVersion != null ? targetVersion.getEpochId() : 0;


			// The diff is walked in reverse order: a record deleted after the target is added
			// back, a record added after the target is deleted (its row must be at least the
			// target size), and a record marked as neither raises an exception.
			this.base.scanDiffReverseOrder(
					targetEpochId,
					targetEpochSize,
					(recordReader, row, addedAfter, deletedAfter) -> {
						if (deletedAfter) {
							assert !addedAfter;
							currentStorePartitionTransaction.addRecord(
									recordReader,
									currentStorePartitionTransaction.getImpact());
						} else if (addedAfter) {
							assert row >= targetEpochSize : "We should never delete a record that has been "
									+ "added before our version! (" + row + ", " + targetEpochSize + ")";
							currentStorePartitionTransaction.deleteRecord(
									row,
									recordReader,
									currentStorePartitionTransaction.getImpact());
						} else {
							throw new IllegalStateException(
									"At row " + row + " record " + recordReader);
						}
					});
		} else {
			// Different bases: delete every current record, then add all the records of the target version
			currentStorePartitionTransaction.getRecords().scan((row, recordReader) -> {
				currentStorePartitionTransaction.deleteRecord(
						row,
						recordReader,
						currentStorePartitionTransaction.getImpact());
				return true;
			});
			// The target version's records are added only after all current records have been
			// deleted.
			addAll(targetVersion, currentStorePartitionTransaction);
		}
	}

	@Override
	public IInPlaceWritableRecordSet getInPlaceUpdatableRecordSet() {
		final IWritableRecordSet writableSet = this.base.getInPlaceUpdatableRecordSet();
		// The writer keeps this transaction so that it can check whether a row was created within
		// the transaction before an in-place write.
		return new ColumnarRecordRowWriter(this, writableSet);
	}
}
