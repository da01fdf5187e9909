/*
 * Counts, per store, how often each set of field positions is put forward as an indexing
 * candidate, and ranks those sets as index recommendations. contributeIndexingCandidates
 * increments a counter keyed by store id, then by field set. recommendStoreIndexes snapshots those
 * counters sorted by count, highest first, and clearStoreIndexRecommendation empties one store's
 * counters. The enabled flag is only set and read here; contributing does not check it.
 */
package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.private_.query.plan.IDatastoreQueryMonitor;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.core.internal.monitoring.JmxChildren;

import gnu.trove.set.TIntSet;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Monitors queries i.e. how datastore handles them.
 *
 */
public class DatastoreQueryMonitor implements IDatastoreQueryMonitor {

	/** Keeps track of fields usage per storeId. */
	protected final ConcurrentMap<Integer, ConcurrentMap<TIntSet, AtomicInteger>> indexRecommendationsByStore =
			new ConcurrentHashMap<>();

	/** Whether store index recommendations are enabled. */
	protected boolean storeIndexRecommendationEnabled = false;

	@JmxChildren
	public Map<String, Object> getChildren() {
		// No child monitoring entries are exposed.
		return Collections.emptyMap();
	}

	@Override
	public void enableStoreIndexRecommendation() {
		this.storeIndexRecommendationEnabled = true;
	}

	@Override
	public void disableStoreIndexRecommendation() {
		this.storeIndexRecommendationEnabled = false;
	}

	@Override
	public void clearStoreIndexRecommendation(final int storeId) {
		// Clears the inner map instead of removing it, so later contributions reuse the same map.
		// An unknown store id does nothing.
		Optional.ofNullable(this.indexRecommendationsByStore.get(storeId))
				.ifPresent(Map::clear);
	}

	@SuppressWarnings("boxing")
	@Override
	public List<IPair<TIntSet, Integer>> recommendStoreIndexes(final int storeId) {
		// Each count is read once into a pair, so the list is a snapshot that later increments do
		// not change.
		final List<IPair<TIntSet, Integer>> res =
				Optional.ofNullable(this.indexRecommendationsByStore.get(storeId))
						.map(v -> v.entrySet().stream()
								.map(entry -> new Pair<>(entry.getKey(), entry.getValue().get()))
								.collect(Collectors.<IPair<TIntSet, Integer>>toList()))
						.orElse(Collections.emptyList());
		res.sort((final IPair<TIntSet, Integer> entry1, final IPair<TIntSet, Integer> entry2) -> {
			// Sorted in decreasing order
			final int firstCount = entry1.getValue();
			final int secondCount = entry2.getValue();
			// Sorts descending by count and leaves ties in stream order. For example, counts 3, 7,
			// 3 come out as 7, 3, 3.
			return firstCount > secondCount ? -1 : firstCount == secondCount ? 0 : 1;
		});
		return res;
	}

	@Override
	public boolean isStoreIndexRecommendationEnabled() {
		return this.storeIndexRecommendationEnabled;
	}

	@Override
	public void contributeIndexingCandidates(final int storeId, final TIntSet fields) {
		assert fields != null && !fields.isEmpty() : "The fields should not be null or empty";
		// Both levels use computeIfAbsent on concurrent maps, so concurrent contributors for the
		// same store and field set share one AtomicInteger and no increment is lost. Field sets
		// are grouped by TIntSet equality.
		this.indexRecommendationsByStore.computeIfAbsent(storeId, ConcurrentHashMap::new)
				.computeIfAbsent(fields, k -> new AtomicInteger(0))
				.incrementAndGet();
	}

}
