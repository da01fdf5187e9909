/*
 * Counts the non-null source values of a point, or its rows when the aggregation has no source,
 * always as a long whatever the source type.
 */
package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.chunks.api.types.Types;

/**
 * COUNT: the number of non-null values (of rows, without source).
 */
public class CountFunction extends AAggregationFunction {

	private static final long serialVersionUID = 1L;

	/** The key of the function. */
	public static final String PLUGIN_KEY = "COUNT";

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(final int[] sourcesContentType) {
		return Types.TYPE_LONG;
	}

	@Override
	protected Object first(final Object value, final int aggregatedType) {
		// A first non-null value counts as one; the value itself is not read.
		return 1L;
	}

	@Override
	protected Object add(final Object aggregate, final Object value, final int aggregatedType) {
		return (Long) aggregate + 1L;
	}

	@Override
	protected Object merge(final Object aggregate, final Object other, final int aggregatedType) {
		// Merging adds two counts instead of one: partial counts of 3 and 4 give 7, where add
		// would give 4.
		return ((Number) aggregate).longValue() + ((Number) other).longValue();
	}
}
