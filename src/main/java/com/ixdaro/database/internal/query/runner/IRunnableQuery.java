package com.ixdaro.database.internal.query.runner;

import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;

import io.opentelemetry.api.trace.SpanBuilder;

import java.util.Map;

/**
 * Represents a query that can be converted into a {@link UnifiedApiQuery}.
 */
public interface IRunnableQuery {

  /**
   * Converts this query to a {@link UnifiedApiQuery}.
   *
   * @return The converted {@link UnifiedApiQuery}.
   */
  UnifiedApiQuery toUnifiedApiQuery();

  /**
   * Get the tags associated with this query.
   *
   * @return The query tags.
   */
  Map<String, String> getQueryTags();

  /**
   * Get the query type.
   *
   * @return A constant representing the query type.
   */
  String getType();

  /**
   * Describe the query as a single-line String.
   *
   * @return A concise description of the query.
   */
  String describe();

  /**
   * Contribute query tags to a span builder.
   *
   * @param spanBuilder The builder to which the tags should be added.
   */
  void contributeQueryTags(SpanBuilder spanBuilder);
}
