package com.ixdaro.tech.aggregation.internal.element;

import com.ixdaro.tech.aggregation.api.IMultiSourceAggregationFunction;

/**
 * Representation of aggregated field with multiple field as source.
 *
 */
public interface IMultiFieldAggregatedElement extends IAggregatedElement {

  /**
   * The return type is narrowed so callers get the multi-source function without a cast.
   */
  @Override
  IMultiSourceAggregationFunction getAggregationFunction();

}
