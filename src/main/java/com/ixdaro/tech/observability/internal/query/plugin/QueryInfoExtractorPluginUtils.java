package com.ixdaro.tech.observability.internal.query.plugin;

import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.observability.internal.query.QueryType;

import java.util.Collection;
import java.util.Optional;
import java.util.function.BiFunction;

/**
 * Helper class for handling / using query info extractor plugins.
 *
 * @see IQueryInfoExtractorPlugin
 */
public class QueryInfoExtractorPluginUtils {

  private QueryInfoExtractorPluginUtils() {
    super();
  }

  /**
   * @param query An internal representation of a query.
   * @return The type of query detected in the provided representation.
   * @see #getQueryText(Object)
   */
  public static Optional<QueryType> getQueryType(Object query) {
    return extractAttribute(query, IQueryInfoExtractorPlugin::getQueryType);
  }

  /**
   * @param query An internal representation of a query.
   * @return The query text in the language used as detected from the provided representation.
   * @see #getQueryType(Object)
   */
  public static Optional<String> getQueryText(Object query) {
    return extractAttribute(query, IQueryInfoExtractorPlugin::getQueryText);
  }

  /**
   * Plugins are tried in the registry's iteration order and the first non-empty answer wins, so
   * that order decides when several plugins recognise a query. The result is empty when no plugin
   * is registered or none recognises the query.
   */
  private static <T> Optional<T> extractAttribute(
      Object query, BiFunction<IQueryInfoExtractorPlugin, Object, Optional<T>> extractor) {
    // The lookup runs on every call, so plugins registered later are seen.
    final Collection<IQueryInfoExtractorPlugin> plugins =
        Registry.getPlugin(IQueryInfoExtractorPlugin.class).values();
    for (final IQueryInfoExtractorPlugin plugin : plugins) {
      final Optional<T> attribute = extractor.apply(plugin, query);
      if (attribute.isPresent()) {
        return attribute;
      }
    }
    return Optional.empty();
  }
}
