/*
 * Keeps the smallest non-null value by its natural order. The first value is stored as is, and
 * merging two minima reuses add.
 */
package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.chunks.api.types.Types;

/**
 * MIN: the smallest value.
 */
public class MinFunction extends AAggregationFunction {

	private static final long serialVersionUID = 1L;

	/** The key of the function. */
	public static final String PLUGIN_KEY = "MIN";

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(final int[] sourcesContentType) {
		// The result takes the type Types.undictionarize gives for the first source type; with no
		// source, the result is the object type.
		return sourcesContentType.length == 0 ? Types.TYPE_OBJECT : Types.undictionarize(sourcesContentType[0]);
	}

	@Override
	protected Object first(final Object value, final int aggregatedType) {
		return value;
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected Object add(final Object aggregate, final Object value, final int aggregatedType) {
		// Only a strictly smaller value replaces the aggregate, so on a tie the held one stays: 5
		// then 3 gives 3.
		return ((Comparable) value).compareTo(aggregate) < 0 ? value : aggregate;
	}
}
