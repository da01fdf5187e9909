/*
 * Aggregation function that can create an IHistory of a given size.
 */
package com.ixdaro.tech.aggregation.api.history;

import com.ixdaro.tech.aggregation.api.IAggregationFunction;

/** Interface for history function. */
public interface IHistoryAggregationFunction extends IAggregationFunction {

  IHistory createHistory(int historySize);

}
