package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.database.datastore.private_.record.IRecordProcedure;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;
import com.ixdaro.tech.concurrency.api.interrupt.CancellationUtils;
import com.ixdaro.tech.core.internal.util.LazyObject;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * {@link IRecordProcedure} to perform the filtering of rows as part of a {@link ConditionScan} compiled operation.
 *
 */
public class ConditionScanProcedure implements IRecordProcedure {

	/** Compiled Condition to evaluate on the rows of the scanned partition */
	protected final ICompiledConditionInstance condition;

	/** Bitmap where to store the matching rows */
	protected final LazyObject<IBitmap> result;

	/** Number of rows already processed */
	protected int callCount;

	/**
	 * Constructor.
	 *
	 * @param condition Compiled condition to evaluate
	 * @param maxRow Last row to read (included)
	 */
	public ConditionScanProcedure(final ICompiledConditionInstance condition, final int maxRow) {
		super();
		this.condition = condition;
		// The bitmap covers rows up to maxRow included and is only allocated on the first match.
		this.result = ResultMerger.createLazyBitmap(maxRow);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean process(final int row, final IRecordReader recordReader) {
		// check if interruption
		testInterruption();

		if (this.condition.evaluate(recordReader)) {
			this.result.get().set(row);
		}
		// Always returning true makes the scan visit every row; matches are only recorded in the
		// bitmap.
		return true;
	}

	/**
	 * Tests if the current thread is interrupted.
	 *
	 * <p>
	 * For performance reason, this is only tested every 4096 records processed and is otherwise a no-op.
	 *
	 */
	protected void testInterruption() {
		// The check runs when the low 12 bits of callCount are all set, i.e. on the 4096th,
		// 8192nd, ... call. Masking keeps this period even after callCount wraps past
		// Integer.MAX_VALUE.
		if ((this.callCount & 0xFFF) == 0xFFF) {
			// test current interruption
			CancellationUtils.checkCurrentInterruption();
		}

		this.callCount++;
	}

	/**
	 * Gets the resulting pruned bitmap.
	 *
	 * @return Rows that match the condition
	 */
	public IBitmap getResult() {
		return this.result.getValue();
	}
}
