package com.ixdaro.database.datastore.private_.query.plan;

import com.ixdaro.tech.core.api.util.IPair;

import gnu.trove.set.TIntSet;

import java.util.List;

/** Caches statistics about the conditions extracted during query planning. */
public interface IDatastoreQueryMonitor {

	/** Enables the index recommendation based on the queries processed by the datastore. */
	void enableStoreIndexRecommendation();

	/**
	 * Disables the index recommendation.
	 *
	 * @see #enableStoreIndexRecommendation()
	 */
	void disableStoreIndexRecommendation();

	/**
	 * Remove the {@link #recommendStoreIndexes(int) recommendations} for a given store.
	 *
	 * @param storeId Id of the store to clear
	 */
	void clearStoreIndexRecommendation(int storeId);

	/**
	 * Get the indexes for a store that would improve the performance of the queries processed by the
	 * datastore.
	 *
	 * @param storeId Id of the store to recommend indexes for
	 * @return A list of field index sets recommended for indexing.
	 */
	List<IPair<TIntSet, Integer>> recommendStoreIndexes(int storeId);

	/**
	 * @return whether the index recommendations are enabled in this query monitor
	 */
	boolean isStoreIndexRecommendationEnabled();

	/**
	 * Register a candidate for indexing during query planning.
	 *
	 * @param storeId The id of the store to contribute the index for
	 * @param indexes Primary fields for the candidate index
	 */
	void contributeIndexingCandidates(int storeId, TIntSet indexes);
}
