/*
 * Feeds raw source rows into the aggregation buffers of a composite column. The table cursor is
 * positioned on the source row, and the contribute function receives it together with a RowBuffer
 * view of the destination row.
 */
package com.ixdaro.tech.aggregation.internal.udaf;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumn;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;

import java.util.function.BiConsumer;

/**
 * Feeds the source rows to a user defined aggregation: each row contributes to the buffer of its
 * destination row.
 */
public class UserDefinedAggregationFeedBinding implements IAggregationBinding {

	protected final ITableCursor sources;
	protected final ICompositeColumn aggregates;
	protected final BiConsumer<IArrayReader, IWritableBuffer> contribute;

	public UserDefinedAggregationFeedBinding(
			final ITableCursor sources,
			final ICompositeColumn aggregates,
			final BiConsumer<IArrayReader, IWritableBuffer> contribute) {
		this.sources = sources;
		this.aggregates = aggregates;
		this.contribute = contribute;
	}

	@Override
	public void copy(final int sourceRow, final int destinationRow) {
		// Clearing first makes the destination start from an empty buffer, so it ends up holding
		// only this source row's contribution.
		this.aggregates.write(destinationRow, null);
		aggregate(sourceRow, destinationRow);
	}

	@Override
	public void aggregate(final int sourceRow, final int destinationRow) {
		// The cursor is shared state and must be moved before each contribution. It is also cast
		// to IArrayReader, so the cursor must implement that interface.
		this.sources.moveToRow(sourceRow);
		this.contribute.accept((IArrayReader) this.sources, new RowBuffer(this.aggregates, destinationRow));
	}
}
