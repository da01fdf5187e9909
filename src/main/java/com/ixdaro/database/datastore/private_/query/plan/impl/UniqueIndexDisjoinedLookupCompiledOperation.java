/*
 * Looks up one point of a unique index inside a single store partition. searchSingleOperand
 * resolves the operand against the query parameters into a lookup point, lets the partition's
 * unique index mark the matching row in a lazily created bitmap sized to the partition's record
 * count, and narrows that bitmap by the incoming filter.
 */
package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionaryOperand;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;
import com.ixdaro.tech.core.internal.util.LazyObject;

import java.util.List;
import java.util.Map;

/**
 * Compiled lookup of points in a unique index.
 */
public class UniqueIndexDisjoinedLookupCompiledOperation extends AIndexDisjoinedLookupCompiledOperation {

    protected UniqueIndexDisjoinedLookupCompiledOperation(
            int indexId,
            final int[] fields,
            final List<IDictionaryOperand[]> operands) {
        // The superclass takes the operands before the fields, the reverse of this constructor's
        // parameter order.
        super(indexId, operands, fields);
    }

    @Override
    protected IBitmap searchSingleOperand(
            IStorePartitionView target,
            IBitmap filter,
            Map<String, Object> parameters,
            IDictionaryOperand[] operand) {
        final IUniqueRecordIndex leafIndex = target.getUniqueIndexes()[this.indexId];
        final int[] point = getLookupPoint(operand, parameters);
        final LazyObject<IBitmap> rows =
                ResultMerger.createLazyBitmap(target.getRecords().size());
        if (point.length == 0) {
            // There are no records matching this lookup ==> return an empty bitmap
            return rows.getValue();
        }
        leafIndex.fetchRow(point, rows);
        // A null filter leaves the fetched rows unrestricted; otherwise only rows also set in the
        // filter are kept.
        return filter != null ? rows.getValue().and(filter) : rows.getValue();
    }
}
