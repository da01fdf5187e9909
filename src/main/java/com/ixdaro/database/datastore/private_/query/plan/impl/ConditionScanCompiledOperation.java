package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.query.impl.ConditionScanProcedure;
import com.ixdaro.database.datastore.private_.query.impl.LimitConditionScanProcedure;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledPartitionContentOperation;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledCondition;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.select.IPartitionSelector;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.Map;

/**
 * Compiled operation that scans the rows of a partition and evaluates the {@link #condition} on
 * each row.
 *
 */
public class ConditionScanCompiledOperation implements ICompiledPartitionContentOperation {

	protected final ICompiledCondition condition;
	protected final int[] fields;
	protected final int limit;

	/**
	 * @param condition the condition to evaluate on each row
	 * @param fields the positions of the fields used by the condition
	 * @param limit bound of the number of accepted values, <code>0</code> for no bound
	 */
	public ConditionScanCompiledOperation(
			ICompiledCondition condition,
			int[] fields,
			int limit) {
		this.condition = condition;
		this.fields = fields;
		this.limit = limit;
	}

	@Override
	public IBitmap search(IStorePartitionView target,
			IBitmap filter,
			final Map<String, Object> parameters) {
		final ICompiledConditionInstance conditionInstance =
				this.condition.createInstance(target.getPartitionId(), parameters);
		// Skips the scan entirely when the condition cannot match in this partition.
		if (conditionInstance.willNeverMatch()) {
			return ResultMerger.createEmptyBitmap();
		}

		// The record count bounds the row ids the procedure can collect.
		final int maxRow = target.getRecords().size();

		final ConditionScanProcedure proc;
		// 0 means no bound, so every matching row is collected.
		if (this.limit == 0) {
			proc = new ConditionScanProcedure(conditionInstance, maxRow);
		} else {
			proc = new LimitConditionScanProcedure(conditionInstance, this.limit, maxRow);
		}

		// Only rows allowed by the filter are evaluated.
		target.getRecords().scan(proc, filter);
		return proc.getResult();
	}

	@Override
	public IPartitionSelector extractPartitionSelector(IPartitioning baseStorePartitioning,
			IRecordFormat format) {
		// No partition can be skipped for a generic condition, so every partition is scanned.
		return null;
	}

	@Override
	public boolean isContentOperation() {
		return true;
	}

	public int[] getFieldsPosition() {
		return this.fields;
	}

}
