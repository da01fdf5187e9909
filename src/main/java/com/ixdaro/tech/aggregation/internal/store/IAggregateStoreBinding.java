package com.ixdaro.tech.aggregation.internal.store;

/**
 * Moves the values of a source row into the aggregates of a row of an aggregate store.
 */
public interface IAggregateStoreBinding {

	/** Starts the aggregates of the destination row from the source row. */
	void copy(int sourceRow, int destinationRow);

	/** Adds the source row to the aggregates of the destination row. */
	void aggregate(int sourceRow, int destinationRow);
}
