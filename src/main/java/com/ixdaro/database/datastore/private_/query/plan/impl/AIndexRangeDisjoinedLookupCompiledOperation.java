/*
 * Runs a disjunction of range lookups against one index inside a store partition. The constructor
 * wraps each operand array in a RangeOperands, and search passes each of them to the subclass's
 * searchSingleRangeOperands, then ORs the resulting bitmaps into one. When the store partitioning
 * can skip partitions on the indexed fields, the same range operands also build a
 * MultiRangePartitionSelector, so fewer partitions need to be scanned.
 */
package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.partitioning.select.impl.MultiRangePartitionSelector;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledPartitionContentOperation;
import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionaryOperand;
import com.ixdaro.database.datastore.private_.query.plan.condition.IIndexOperation;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.select.IPartitionSelector;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Compiled index disjoined range lookup.
 *
 */

public abstract class AIndexRangeDisjoinedLookupCompiledOperation
		implements
		ICompiledPartitionContentOperation,
		IIndexOperation {

	/**
	 * One RangeOperands per disjoined lookup, built from the constructor's operand arrays and kept
	 * in the same order.
	 */
	protected final List<IndexCompiledOperations.RangeOperands> operands;
	protected final int indexId;
	protected final int[] indexFields;
	protected final int limit;

	protected AIndexRangeDisjoinedLookupCompiledOperation(
			final int indexId,
			final int[] fields,
			final List<IDictionaryOperand[]> operands,
			final int limit) {
		super();
		this.indexId = indexId;
		this.indexFields = fields;
		this.operands = operands.stream().map(IndexCompiledOperations.RangeOperands::new).collect(Collectors.toList());
		this.limit = limit;
	}

	@Override
	public IPartitionSelector extractPartitionSelector(IPartitioning baseStorePartitioning,
			IRecordFormat format) {
		// The selector is built only when the partitioning reports it can skip partitions on
		// exactly these index fields; otherwise no selector is returned.
		if (baseStorePartitioning.canSkipPartitions(this.indexFields)) {
			// Use the partitioning to reduce the number of partitions to scan.
			return new MultiRangePartitionSelector(
					this.operands,
					baseStorePartitioning,
					this.indexFields);
		}
		return null;
	}

	@Override
	public boolean isContentOperation() {
		return true;
	}

	@Override
	public int getIndexId() {
		return this.indexId;
	}

	@Override
	public IBitmap search(
			final IStorePartitionView target,
			final IBitmap filter,
			final Map<String, Object> parameters) {
		// The first range seeds the result, so operands must hold at least one entry, or get(0)
		// throws IndexOutOfBoundsException. Each further range is ORed in: for example, ranges
		// matching rows {1,4} and {4,7} give {1,4,7}.
		IBitmap rows = searchSingleRangeOperands(target, filter, parameters, this.operands.get(0));
		for (final IndexCompiledOperations.RangeOperands ops : this.operands.stream().skip(1).collect(Collectors.toList())) {
			rows = rows.or(searchSingleRangeOperands(target, filter, parameters, ops));
		}
		return rows;
	}

	protected abstract IBitmap searchSingleRangeOperands(
			IStorePartitionView target,
			IBitmap filter,
			Map<String, Object> parameters,
			IndexCompiledOperations.RangeOperands ops);

}
