/*
 * Combines aggregation buffers computed elsewhere into a destination composite column. Copy puts a
 * clone of the source row's buffer into the destination row. Aggregate wraps both rows as
 * RowBuffer views and hands them to the merge function, which reads the source view and writes the
 * destination view.
 */
package com.ixdaro.tech.aggregation.internal.udaf;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumn;
import com.ixdaro.tech.chunks.internal.column.ICompositeReadableColumn;

import java.util.function.BiConsumer;

/**
 * Merges the buffers of a user defined aggregation computed elsewhere into the buffers of the
 * destination rows.
 */
public class UserDefinedAggregationBinding implements IAggregationBinding {

	protected final ICompositeReadableColumn source;
	protected final ICompositeColumn aggregates;
	protected final BiConsumer<IArrayReader, IWritableBuffer> merge;

	public UserDefinedAggregationBinding(
			final ICompositeReadableColumn source,
			final ICompositeColumn aggregates,
			final BiConsumer<IArrayReader, IWritableBuffer> merge) {
		this.source = source;
		this.aggregates = aggregates;
		this.merge = merge;
	}

	@Override
	public void copy(final int sourceRow, final int destinationRow) {
		final Object buffer = this.source.read(sourceRow);
		// The clone keeps the two rows from sharing one array, so later writes to the destination
		// leave the source buffer intact. A null buffer stays null.
		this.aggregates.write(destinationRow, buffer == null ? null : ((Object[]) buffer).clone());
	}

	@Override
	public void aggregate(final int sourceRow, final int destinationRow) {
		this.merge.accept(new RowBuffer(this.source, sourceRow), new RowBuffer(this.aggregates, destinationRow));
	}
}
