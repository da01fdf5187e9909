package com.ixdaro.tech.aggregation.internal.element;

import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;

import java.util.List;

/**
 * An aggregated measure of a query: a name, the fields aggregated, the function and the type of the
 * result.
 */
public interface IAggregatedElement {

	/** @return the name of the measure */
	String getName();

	/** @return the expressions of the aggregated fields */
	List<String> getFieldNames();

	/** @return the type of the aggregates */
	int getDataType();

	/** @return the aggregation function */
	IGenericAggregationFunction getAggregationFunction();
}
