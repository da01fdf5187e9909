package com.ixdaro.tech.aggregation.internal.udaf;

import com.ixdaro.tech.aggregation.api.udaf.AUserDefinedAggregateFunction;
import com.ixdaro.tech.aggregation.api.udaf.IUserDefinedAggregation;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;

import java.util.List;
import java.util.function.Function;

/**
 * Base of the aggregations of a user defined aggregation function: the aggregate of a row is a
 * buffer of values, bound by the function that creates the aggregation.
 */
public abstract class AUserDefinedAggregation implements IUserDefinedAggregation {

	protected final List<String> sourceNames;

	protected AUserDefinedAggregation(
			final List<String> sourceNames,
			final int[] sourceTypes,
			final AUserDefinedAggregateFunction function,
			final int[] bufferTypes,
			final Function<IArrayReader, Object> terminate,
			final int outputType) {
		// The other arguments stay with the function, whose bindings (in its subclass) use them.
		this.sourceNames = List.copyOf(sourceNames);
	}

	@Override
	public List<String> getSourceNames() {
		return this.sourceNames;
	}
}
