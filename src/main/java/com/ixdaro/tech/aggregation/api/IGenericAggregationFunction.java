package com.ixdaro.tech.aggregation.api;

import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.core.api.registry.Registry;

import java.io.Serializable;
import java.util.List;

/**
 * An {@link IGenericAggregationFunction} allows to combine values held in columns through the
 * aggregations it creates.
 */
public interface IGenericAggregationFunction extends IPluginValue, Serializable {

  /** Plugin key of the implementation. */
  String SUM_PRODUCT_FUNCTION_PLUGIN_KEY = "SUM_PRODUCT";

  /**
   * Returns the data type of the result produced by this aggregation function for the given source
   * field type.
   *
   * @param sourcesContentType the types of the input variables
   * @return data type of the aggregated value
   */
  int getAggregatedType(int[] sourcesContentType);

  /**
   * Creates an {@link IGenericAggregation} using this function.
   *
   * @param sourcesName  the names of the source fields
   * @param sourcesTypes the types of the source fields
   * @return the created aggregation operator
   */
  IGenericAggregation createAggregation(List<String> sourcesName, int[] sourcesTypes);

  /**
   * Returns an {@link IGenericAggregationFunction aggregation function} identical to this but can
   * be used for purge operation.
   *
   * @return a removable aggregation function
   */
  IGenericAggregationFunction withRemovalSupport();

  /**
   * Returns an IGenericAggregationFunction.
   *
   * @param <T>       an aggregation function
   * @param pluginKey plugin key used to identify the aggregation function to create
   * @return the instantiated implementation
   */
  static <T extends IGenericAggregationFunction> T getFunction(String pluginKey) {
    // This is an unchecked cast. Because of erasure it only checks against
    // IGenericAggregationFunction here. A function of the wrong subtype fails with
    // ClassCastException where the caller assigns the result, not inside this method.
    return (T) Registry.getPluginValue(IGenericAggregationFunction.class, pluginKey);
  }

}
