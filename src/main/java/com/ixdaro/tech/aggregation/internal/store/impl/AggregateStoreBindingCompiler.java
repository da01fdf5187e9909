package com.ixdaro.tech.aggregation.internal.store.impl;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;

/**
 * Builds the binding of a whole aggregate store from the bindings of its columns.
 */
public final class AggregateStoreBindingCompiler {

	private AggregateStoreBindingCompiler() {
	}

	/**
	 * @param store the store the bindings write into
	 * @param bindings the bindings of its columns (null for a column left untouched)
	 * @return the binding running every column binding in turn
	 */
	public static IAggregateStoreBinding getBinding(final IAggregateStore store, final IAggregationBinding[] bindings) {
		final IAggregationBinding[] used = java.util.Arrays.stream(bindings)
				.filter(java.util.Objects::nonNull)
				.toArray(IAggregationBinding[]::new);
		return new IAggregateStoreBinding() {
			@Override
			public void copy(final int sourceRow, final int destinationRow) {
				for (final IAggregationBinding binding : used) {
					binding.copy(sourceRow, destinationRow);
				}
			}

			@Override
			public void aggregate(final int sourceRow, final int destinationRow) {
				for (final IAggregationBinding binding : used) {
					binding.aggregate(sourceRow, destinationRow);
				}
			}
		};
	}
}
