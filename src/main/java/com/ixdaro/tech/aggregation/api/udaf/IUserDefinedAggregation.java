package com.ixdaro.tech.aggregation.api.udaf;

import com.ixdaro.tech.aggregation.api.IMultiSourceAggregation;

/**
 * An aggregation of a user defined aggregation function.
 */
public interface IUserDefinedAggregation extends IMultiSourceAggregation {
}
