package com.ixdaro.tech.aggregation.api.udaf;

import com.ixdaro.tech.aggregation.api.IMultiSourceAggregationFunction;

import java.util.List;

/**
 * A user defined aggregation function: contribute, merge and terminate over buffer columns.
 */
public interface IUserDefinedAggregateFunction extends IMultiSourceAggregationFunction {

	/** @return the type of the results */
	int getAggregatedDataType();

	@Override
	IUserDefinedAggregation createAggregation(List<String> sourcesName, int[] sourcesTypes);

	@Override
	IUserDefinedAggregateFunction withRemovalSupport();
}
