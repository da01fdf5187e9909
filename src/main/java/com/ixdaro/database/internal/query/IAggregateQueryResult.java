package com.ixdaro.database.internal.query;

import com.ixdaro.tech.dictionaries.api.IDictionary;

import java.util.List;

/**
 * The result of an aggregate query: aggregated values per point (group-by coordinates).
 */
public interface IAggregateQueryResult {

	/** @return the points and their aggregates */
	PointAggregateStore getPointAggregateStore();

	/**
	 * @param pointField the alias of a group-by field
	 * @return the dictionary of its coordinates
	 */
	IDictionary<Object> getDictionary(String pointField);

	/** @return the format of the points */
	ICoordinatesFormat getCoordinatesFormat();

	/**
	 * @param others results to merge into this one
	 * @return the merged result
	 */
	IAggregateQueryResult merge(List<? extends IAggregateQueryResult> others);

	/** @return a cursor over the points and their aggregates */
	IAggregateCursor createCursor();

	/**
	 * Merges results into one.
	 *
	 * @param results the results
	 * @return the merged result, or {@code null} when there is none
	 */
	static IAggregateQueryResult mergeResults(final List<? extends IAggregateQueryResult> results) {
		if (results.isEmpty()) {
			return null;
		}
		if (results.size() == 1) {
			return results.get(0);
		}
		return results.get(0).merge(results.subList(1, results.size()));
	}
}
