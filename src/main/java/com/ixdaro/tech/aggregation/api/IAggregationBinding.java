package com.ixdaro.tech.aggregation.api;

import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;

/**
 * Binds the source of one aggregation to the column its aggregates are written in:
 * {@link #copy(int, int)} starts the aggregate of a row from a source row,
 * {@link #aggregate(int, int)} adds a source row to it.
 */
public interface IAggregationBinding extends IAggregateStoreBinding {
}
