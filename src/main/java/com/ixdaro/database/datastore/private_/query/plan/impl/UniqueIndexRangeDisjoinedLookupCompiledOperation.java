/*
 * Answers one range of a range lookup against a unique record index: it picks the partition's
 * unique index by the stored id, gets the rows for the range operands using the query parameters,
 * and builds the result bitmap with the incoming filter and limit.
 */
package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionaryOperand;
import com.ixdaro.tech.bitmap.internal.IBitmap;

import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link AIndexRangeDisjoinedLookupCompiledOperation} for {@link IUniqueRecordIndex}.
 * 
 *
 */
public class UniqueIndexRangeDisjoinedLookupCompiledOperation extends AIndexRangeDisjoinedLookupCompiledOperation {

	/**
	 * Constructor.
	 * 
	 * @param indexId index's id
	 * @param fields fields to match
	 * @param operands operands to match
	 * @param limit limit 
	 */
	protected UniqueIndexRangeDisjoinedLookupCompiledOperation(final int indexId, int[] fields, List<IDictionaryOperand[]> operands, int limit) {
		super(indexId, fields, operands, limit);
	}

	@Override
	protected IBitmap searchSingleRangeOperands(IStorePartitionView target, IBitmap incomingFilter, Map<String, Object> queryParameters, IndexCompiledOperations.RangeOperands rangeOperands) {
		// The stored index id is used as a position in the partition's unique index array, so it
		// must be a valid position for every partition this runs on.
		final IUniqueRecordIndex index = target.getUniqueIndexes()[this.indexId];
		// The row lookup and the building of the result are both handed to
		// IndexCompiledOperations; the incoming filter and limit are passed to it unchanged.
		return IndexCompiledOperations.createResult(IndexCompiledOperations.getRowsFrom(index, rangeOperands, queryParameters) , incomingFilter, this.limit);
	}

}
