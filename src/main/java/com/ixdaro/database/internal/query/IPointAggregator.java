package com.ixdaro.database.internal.query;

/**
 * Aggregates rows of a source into the points of a destination store.
 */
public interface IPointAggregator {

	/**
	 * Aggregates the rows of the source between two positions.
	 *
	 * @param from the first row (included)
	 * @param to the last row (excluded)
	 */
	void aggregateRows(int from, int to);
}
