package com.ixdaro.tech.aggregation.internal.element.impl;

import com.ixdaro.tech.aggregation.api.IMultiSourceAggregationFunction;
import com.ixdaro.tech.aggregation.internal.element.IMultiFieldAggregatedElement;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Representation of aggregated field with multiple field as source.
 *
 */
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class MultiFieldAggregatedElement implements IMultiFieldAggregatedElement {

  /** Name of the aggregate. */
  @Getter
  private final String name;
  /** Name of the aggregates source fields. */
  @Getter
  private final List<String> fieldNames;

  /** field dataType. */
  @Getter
  private final int dataType;

  /** Aggregation used to aggregate the underlying column. */
  @Getter
  private final IMultiSourceAggregationFunction aggregationFunction;


}
