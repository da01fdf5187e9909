package com.ixdaro.tech.aggregation.internal.tracker;

/**
 * Counts the points a query retrieves, and fails the query when they exceed its limit.
 */
public interface IRetrievalResultTracker {

	/** Adds retrieved points. */
	void contribute(long count);

	/** Records that the retrieval holds this many points in total. */
	void contributeWithTotal(long total);

	/** @return a new tracker with the same limit, starting from the current count */
	IRetrievalResultTracker spawnWithCurrentCount();
}
