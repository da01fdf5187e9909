/*
 * Selects rows of a store partition without testing any condition, capped by an optional limit,
 * and picks the partitions to visit from a dictionary operand on a value-partitioned field. search
 * either trims an incoming filter to the limit or builds a fresh bitmap from the partition's valid
 * rows, while extractPartitionSelector pairs the operand with the base store partitioning.
 */
package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.private_.IRecordSetView;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.partitioning.select.impl.PositionMultiplePartitionSelector;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledPartitionContentOperation;
import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionaryOperand;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.select.IPartitionSelector;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.Map;

/**
 * Compiled operation returning all valid rows of a partition.
 */
public class ReturnAllPartitionCompiledOperation implements ICompiledPartitionContentOperation {

	/**
	 * Zero means no cap in search; any other value stops after that many rows.
	 */
	protected final int limit;

	protected final int fieldIndex;

	protected final IDictionaryOperand operand;

	public ReturnAllPartitionCompiledOperation(
			final IDictionaryOperand operand,
			final int fieldIndex,
			final int limit) {
		this.operand = operand;
		this.fieldIndex = fieldIndex;
		this.limit = limit;
	}

	@Override
	public IBitmap search(IStorePartitionView target, IBitmap filter,
			Map<String, Object> parameters) {
		if (filter != null) {
			// Rows already narrowed by an earlier step are only limited here; the record set is
			// not read.
			return ResultMerger.limitRows(filter, this.limit);
		} else {
			final IRecordSetView records = target.getRecords();

			final IBitmap result = ResultMerger.createEmptyBitmap(records.size());

			if (this.limit == 0) {
				// All rows
				for (int row = records.getNextValidRow(0);
					 row != -1;
					 row = records.getNextValidRow(row + 1)) {
					result.set(row);
				}
			} else {
				// We stop at the limit
				int size = 0;
				// Example: limit 2 with valid rows 1, 4 and 7 sets 1 and 4, then size reaches 2
				// and the loop stops before 7.
				for (int row = records.getNextValidRow(0);
					 row != -1 && size < this.limit;
					 row = records.getNextValidRow(row + 1), size++) {
					result.set(row);
				}
			}

			return result;
		}
	}

	@Override
	public IPartitionSelector extractPartitionSelector(
			final IPartitioning baseStorePartitioning,
			final IRecordFormat format) {
		assert baseStorePartitioning.isPartitionedByValue(this.fieldIndex);
		return new PositionMultiplePartitionSelector(this.operand, baseStorePartitioning, this.fieldIndex);
	}

	@Override
	public boolean isContentOperation() {
		return true;
	}
}
