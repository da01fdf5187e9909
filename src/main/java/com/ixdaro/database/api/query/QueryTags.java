package com.ixdaro.database.api.query;

import java.util.Set;

/**
 * Well-known values of the query tags.
 */
public final class QueryTags {

	/**
	 * The values of the {@code query.category} tag that mark a feeding query: a general feeding
	 * query and the feeding of an aggregate provider.
	 */
	public static final Set<String> FEEDING_CATEGORIES = Set.of("feeding", "feeding.aggregate_provider");

	private QueryTags() {}
}
