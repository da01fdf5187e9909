/*
 * Stands in for an aggregate store that has no columns. The column count is zero and the name and
 * measure lists are empty. Every whole-store binding it hands out does nothing on copy and
 * aggregate. Any access that names a column throws IndexOutOfBoundsException. The store keeps no
 * state, so one shared instance serves all callers, and combining it with other stores returns
 * that same instance.
 */
package com.ixdaro.tech.aggregation.internal.store.impl;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.table.IColumnarTable;

import java.util.Collection;
import java.util.List;

/**
 * The aggregate store without any measure.
 */
public final class EmptyAggregateStore implements IAggregateStore {

	/** The instance. */
	public static final IAggregateStore INSTANCE = new EmptyAggregateStore();

	/** The binding doing nothing. */
	private static final IAggregateStoreBinding NO_BINDING = new IAggregateStoreBinding() {
		// Both whole-store bind methods return this one shared binding, so binding the empty store
		// to a table or to another store allocates nothing.
		@Override
		public void copy(final int sourceRow, final int destinationRow) {
			// no measure
		}

		@Override
		public void aggregate(final int sourceRow, final int destinationRow) {
			// no measure
		}
	};

	private EmptyAggregateStore() {
	}

	@Override
	public Object read(final int row, final int column) {
		// No column index is valid here, zero included, because the column count is zero.
		throw new IndexOutOfBoundsException("The empty aggregate store has no column " + column);
	}

	@Override
	public List<String> getColumnNames() {
		return List.of();
	}

	@Override
	public int getColumnCount() {
		return 0;
	}

	@Override
	public int getColumnType(final int column) {
		throw new IndexOutOfBoundsException("The empty aggregate store has no column " + column);
	}

	@Override
	public Collection<String> getAvailableMeasures() {
		return List.of();
	}

	/**
	 * Any capacity is accepted without effect, since there are no rows to hold.
	 */
	@Override
	public void ensureCapacity(final int capacity) {
		// nothing to hold
	}

	@Override
	public IAggregateStoreBinding bindSource(final IColumnarTable source) {
		return NO_BINDING;
	}

	@Override
	public IAggregateStoreBinding bindAggregates(final IAggregateStore source) {
		return NO_BINDING;
	}

	@Override
	public IAggregationBinding bindAggregates(final IPositionalReader source, final int column) {
		// The whole-store bind methods return the no-op binding. This per-column bind instead
		// names a column, which cannot exist here, so it throws.
		throw new IndexOutOfBoundsException("The empty aggregate store has no column " + column);
	}

	@Override
	public IAggregateStore combineWith(
			final IAggregateStore[] others,
			final int[][] otherToPointIndex,
			final List<String> measures,
			final int size,
			final boolean allowInPlace) {
		// Returns the shared instance whatever the other stores, mappings, measures, size or
		// allowInPlace flag are.
		return this;
	}
}
