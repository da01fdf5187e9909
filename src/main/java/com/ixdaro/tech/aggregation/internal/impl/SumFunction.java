/*
 * Adds the non-null numeric values of a point. The result type picked by getAggregatedType, a long
 * for int or long content and a double otherwise, then decides which arithmetic first and add use.
 */
package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.chunks.api.types.Types;

/**
 * SUM: the sum of the values, a long for integer values, a double otherwise.
 */
public class SumFunction extends AAggregationFunction {

	private static final long serialVersionUID = 1L;

	/** The key of the function. */
	public static final String PLUGIN_KEY = "SUM";

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(final int[] sourcesContentType) {
		// With no source, the content is taken as long, so the result type is long.
		final int content = sourcesContentType.length == 0 ? Types.CONTENT_LONG
				: Types.getContentType(sourcesContentType[0]);
		return content == Types.CONTENT_INT || content == Types.CONTENT_LONG ? Types.TYPE_LONG : Types.TYPE_DOUBLE;
	}

	@Override
	protected Object first(final Object value, final int aggregatedType) {
		final Number number = (Number) value;
		// The value is converted on entry so the aggregate already has the result type: an int 3
		// becomes 3L, and a float 1.5 becomes the double 1.5.
		return Types.getContentType(aggregatedType) == Types.CONTENT_LONG ? (Object) number.longValue()
				: (Object) number.doubleValue();
	}

	@Override
	protected Object add(final Object aggregate, final Object value, final int aggregatedType) {
		// Both operands go through Number, since a merged aggregate can be any numeric type, and
		// the sum is converted to the result type.
		return Types.getContentType(aggregatedType) == Types.CONTENT_LONG
				? (Object) (((Number) aggregate).longValue() + ((Number) value).longValue())
				: (Object) (((Number) aggregate).doubleValue() + ((Number) value).doubleValue());
	}
}
