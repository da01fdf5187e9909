/*
 * Wraps each read, scan, transfer, revert and liveness call of ColumnarRecordSetTransaction in a
 * fast fence from ActiveCollector. Every override follows the same steps: acquire a fence,
 * delegate to the superclass in a try block, and release that same fence in finally. The fence is
 * released whether the call returns or throws, and the superclass's result or exception reaches
 * the caller unchanged. Subclasses can change how fences are obtained and released by overriding
 * the two protected hooks, without touching the overrides.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IRecordSetVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.record.IRecordProcedure;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

import java.util.Set;

/**
 * Variant of {@link ColumnarRecordSetTransaction} with a {@link ActiveCollector#acquireFastFence() fence}.
 *
 */
public class FencedColumnarRecordSetTransaction extends ColumnarRecordSetTransaction {

	/**
	 * Constructor.
	 *
	 * @param base  Base records for the transaction
	 * @param epoch Epoch to associate to the version created upon commit
	 */
	public FencedColumnarRecordSetTransaction(final ColumnarRecordSet base, final IEpoch epoch) {
		super(base, epoch);
	}

	/**
	 * Hook used by every override below to obtain the fence object; a subclass may return a
	 * different fence, and releaseFence receives exactly what this returned.
	 */
	protected Object acquireFence() {
		return ActiveCollector.acquireFastFence();
	}

	/**
	 * Receives the object that acquireFence returned in the same call, so the acquire and release
	 * calls always come in pairs.
	 */
	protected void releaseFence(final Object fence) {
		ActiveCollector.releaseFastFence(fence);
	}

	@Override
	public boolean exists(final int row) {
		// The fence is taken before the try block, so if acquiring it throws, there is no fence to
		// release and finally is never entered.
		final Object fence = this.acquireFence();
		try {
			return super.exists(row);
		} finally {
			// Runs on both a normal return and an exception, so a failing superclass call cannot
			// leave the fence held.
			this.releaseFence(fence);
		}
	}

	@Override
	public int getNextValidRow(final int row) {
		final Object fence = this.acquireFence();
		try {
			return super.getNextValidRow(row);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public int getPreviousValidRow(final int row) {
		final Object fence = this.acquireFence();
		try {
			return super.getPreviousValidRow(row);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public IRecordReader read(final int row) {
		final Object fence = this.acquireFence();
		try {
			// The reader is returned after the fence is released in finally, so calls the caller
			// makes on the reader later run outside this fence.
			return super.read(row);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public IRecordReader readDeleted(final int row) {
		final Object fence = this.acquireFence();
		try {
			return super.readDeleted(row);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public void scan(final IRecordProcedure procedure) {
		final Object fence = this.acquireFence();
		try {
			// The procedure's callbacks run inside the superclass scan, so the fence is held for
			// the whole iteration, including the user code.
			super.scan(procedure);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public void scan(final IRecordProcedure procedure, final IBitmap filteredRows) {
		final Object fence = this.acquireFence();
		try {
			super.scan(procedure, filteredRows);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public int[] readDictionarizedFields(final int row, final int[] selectedFields) {
		final Object fence = this.acquireFence();
		try {
			return super.readDictionarizedFields(row, selectedFields);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public int[] readDictionarizedFieldsDeleted(final int row, final int[] selectedFields) {
		final Object fence = this.acquireFence();
		try {
			return super.readDictionarizedFieldsDeleted(row, selectedFields);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public void scanNonNull(final IRecordProcedure procedure, final int selectedField, final IBitmap filteredRows) {
		final Object fence = this.acquireFence();
		try {
			super.scanNonNull(procedure, selectedField, filteredRows);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public IBitmap findRowsEqualTo(final int fieldIndex, final Object value, final IBitmap filter, final int limit) {
		final Object fence = this.acquireFence();
		try {
			return super.findRowsEqualTo(fieldIndex, value, filter, limit);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public IBitmap findRowsInSet(final int fieldIndex, final Set<Object> values, final IBitmap filter, final int limit) {
		final Object fence = this.acquireFence();
		try {
			return super.findRowsInSet(fieldIndex, values, filter, limit);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public void transfer(
		final int[] fromRows,
		final int[] fromFields,
		final IWritableRecordBlock<?> toRecords,
		final int[] toFields,
		final int numRows) {
		final Object fence = this.acquireFence();
		try {
			// The whole copy of numRows rows into toRecords happens under a single fence rather
			// than one fence per row.
			super.transfer(fromRows, fromFields, toRecords, toFields, numRows);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public void revertToVersion(final IRecordSetVersion targetVersion, final IStorePartitionTransaction t) {
		final Object fence = this.acquireFence();
		try {
			// The revert to targetVersion runs under the same fence as reads, so it is covered the
			// same way.
			super.revertToVersion(targetVersion, t);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public boolean hasAliveRecords() {
		final Object fence = this.acquireFence();
		try {
			return super.hasAliveRecords();
		} finally {
			this.releaseFence(fence);
		}
	}

}
