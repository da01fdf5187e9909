/*
 * Secondary-index variant of a range lookup over one disjunct: it picks the partition's secondary
 * index by indexId and hands it to IndexCompiledOperations, which gathers the rows for the range
 * operands and combines them with the filter and the limit.
 */
package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.index.ISecondaryRecordIndex;
import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionaryOperand;
import com.ixdaro.tech.bitmap.internal.IBitmap;

import java.util.List;
import java.util.Map;

/**
 * SecondaryIndex version of {@link AIndexRangeDisjoinedLookupCompiledOperation}.
 */
public class SecondaryIndexRangeDisjoinedLookupCompiledOperation extends AIndexRangeDisjoinedLookupCompiledOperation {

	protected SecondaryIndexRangeDisjoinedLookupCompiledOperation(int indexId, int[] fields,
			List<IDictionaryOperand[]> operands, int limit) {
		// Arguments pass in the parent's order of indexId, fields, operands and limit; the limit
		// is then read back as this.limit.
		super(indexId, fields, operands, limit);
	}

	@Override
	protected IBitmap searchSingleRangeOperands(final IStorePartitionView target,
			final IBitmap filter, Map<String, Object> parameters,
			final IndexCompiledOperations.RangeOperands rangeOperands) {

		// Resolve the index
		final ISecondaryRecordIndex index = target.getSecondaryIndexes()[indexId];

		// Create the result
		return IndexCompiledOperations.createResult(
				IndexCompiledOperations.getRowsFrom(index, rangeOperands, parameters),
				filter,
				this.limit
				);
	}
}
