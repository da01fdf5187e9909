package com.ixdaro.tech.aggregation.api;

/**
 * An aggregation function of one source.
 */
public interface IAggregationFunction extends IGenericAggregationFunction {
}
