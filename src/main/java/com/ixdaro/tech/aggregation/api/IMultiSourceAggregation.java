package com.ixdaro.tech.aggregation.api;

/**
 * An aggregation of several sources.
 */
public interface IMultiSourceAggregation extends IGenericAggregation {
}
