package com.ixdaro.tech.aggregation.internal.udaf;

import com.ixdaro.tech.aggregation.api.udaf.AUserDefinedAggregateFunction;
import com.ixdaro.tech.aggregation.api.udaf.IUserDefinedAggregation;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;

import java.util.List;
import java.util.function.Function;

/**
 * Base of the aggregations of a user defined aggregation function: the aggregate of a row is a
 * buffer of values, turned into the result by the terminate function.
 */
public abstract class AUserDefinedAggregation implements IUserDefinedAggregation {

	protected final List<String> sourceNames;
	protected final int[] sourceTypes;
	protected final AUserDefinedAggregateFunction function;
	protected final int[] bufferTypes;
	protected final Function<IArrayReader, Object> terminate;
	protected final int outputType;

	protected AUserDefinedAggregation(
			final List<String> sourceNames,
			final int[] sourceTypes,
			final AUserDefinedAggregateFunction function,
			final int[] bufferTypes,
			final Function<IArrayReader, Object> terminate,
			final int outputType) {
		this.sourceNames = List.copyOf(sourceNames);
		this.sourceTypes = sourceTypes;
		this.function = function;
		this.bufferTypes = bufferTypes;
		this.terminate = terminate;
		this.outputType = outputType;
	}

	@Override
	public List<String> getSourceNames() {
		return this.sourceNames;
	}

	@Override
	public int getAggregatedType() {
		return this.outputType;
	}

	/** @return the types of the values of a buffer */
	public int[] getBufferTypes() {
		return this.bufferTypes;
	}

	/** @return the result of the buffer */
	public Object terminate(final IArrayReader buffer) {
		return this.terminate.apply(buffer);
	}
}
