/*
 * Resolves one disjunct of a lookup against a partition's secondary index. The operand tuple
 * becomes a lookup point with the given parameters, the index fills a lazily created bitmap sized
 * to the partition's records, and the rows are then merged with the incoming filter and cut to the
 * limit.
 */
package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.index.ISecondaryRecordIndex;
import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionaryOperand;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IClearableBitmap;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;
import com.ixdaro.tech.core.internal.util.LazyObject;

import java.util.List;
import java.util.Map;

/**
 * Compiled operation performing a disjoined lookup on a secondary index.
 */
public class SecondaryIndexDisjoinedLookupCompiledOperation extends
		AIndexDisjoinedLookupCompiledOperation {

	/** Maximum number of records to return. */
	protected final int limit;

	protected SecondaryIndexDisjoinedLookupCompiledOperation(
			final int indexId,
			final int[] fields,
			final List<IDictionaryOperand[]> operands,
			final int limit) {
		super(indexId, operands, fields);
		this.limit = limit;
	}

	@Override
	protected IBitmap searchSingleOperand(
			final IStorePartitionView target, final IBitmap filter,
			Map<String, Object> parameters, IDictionaryOperand[] operand) {

		// indexId, held by the base class, selects which of the partition's secondary indexes
		// answers this lookup.
		final ISecondaryRecordIndex index = target.getSecondaryIndexes()[indexId];

		// Access the values
		final int[] lookupPoint = getLookupPoint(operand, parameters);

		// Fetch rows for the value

		final LazyObject<IClearableBitmap> rows = ResultMerger.
				createLazyClearableBitmap(target.getRecords().size());

		// An empty lookup point skips the index entirely and returns the bitmap without applying
		// the filter or the limit.
		if (lookupPoint.length == 0) {
			return rows.getValue();
		} else {

			// Perform the search
			index.fetchRows(lookupPoint, rows);

			// Filter and limit are applied only after the index has written its matches into the
			// bitmap.
			return ResultMerger.mergeWithFilter(rows.getValue(), filter, this.limit);
		}
	}

}
