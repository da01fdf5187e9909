package com.ixdaro.tech.aggregation.api;

import com.ixdaro.tech.core.api.registry.Registry;

import java.util.List;

/**
 * Aggregation function using multiple fields as source values.
 */
public interface IMultiSourceAggregationFunction extends IGenericAggregationFunction {

  /**
   * Retrieve the data type of a multi-field-aggregation.
   *
   * @param pluginKey    plugin key of the aggregation function
   * @param sourcesTypes source fields types
   * @return the data type of the aggregation
   */
  static int retrieveType(final String pluginKey, int[] sourcesTypes) {
    // The lookup uses the IGenericAggregationFunction registry, so the result comes from whatever
    // function is registered under the key, whether or not it is multi-source.
    final IGenericAggregationFunction function =
        Registry.getPluginValue(IGenericAggregationFunction.class, pluginKey);
    return function.getAggregatedType(sourcesTypes);
  }

  /**
   * Creates an aggregation using this function.
   *
   * @param sourcesNames the names of the source fields
   * @param sourcesTypes the types of the source fields
   * @return the created aggregation operator
   */
  @Override
  IMultiSourceAggregation createAggregation(List<String> sourcesNames, int[] sourcesTypes);

}
