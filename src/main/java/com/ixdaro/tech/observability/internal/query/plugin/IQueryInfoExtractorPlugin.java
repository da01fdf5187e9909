package com.ixdaro.tech.observability.internal.query.plugin;

import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.observability.internal.query.QueryType;

import java.util.Optional;

/**
 * Utility data structure dedicated to extracting query information from some internal query
 * representation specific to a query engine implementation.
 *
 * <p><b>Important Note:</b><br>
 * This plugin is solely intended for query engines whose queries cannot be traced by other means
 * (e.g., OpenTelemetry agent).
 */
public interface IQueryInfoExtractorPlugin extends IPluginValue {

  /**
   * @param query An internal representation of a query.
   * @return The type of query detected from the provided representation.
   */
  Optional<QueryType> getQueryType(Object query);

  /**
   * @param query An internal representation of a query.
   * @return The query text in the language used as detected from the provided representation.
   */
  Optional<String> getQueryText(Object query);
}
