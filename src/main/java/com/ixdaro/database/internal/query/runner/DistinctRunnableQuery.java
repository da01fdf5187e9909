/*
 * Wraps a distinct query with its parameter values and an optional timeout so a runner can handle
 * it through the common runnable-query contract: convert it to a unified query, read its tags,
 * name its type and describe it on one line. Lombok generates the getters, equality, hashing,
 * toString and the constructor taking the three fields in declaration order, so reordering the
 * fields changes the constructor's argument order.
 */
package com.ixdaro.database.internal.query.runner;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.internal.query.QueryUtil;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import io.opentelemetry.api.trace.SpanBuilder;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * {@link IRunnableQuery} for {@link DistinctQuery}.
 *
 * @param query The query to run.
 * @param parameters The parameter values.
 * @param timeout The timeout for the query.
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class DistinctRunnableQuery implements IRunnableQuery {

  private final DistinctQuery query;
  private final Map<String, Object> parameters;
  /**
   * May be null; it is passed unchanged to the unified query conversion.
   */
  @Nullable private final Duration timeout;

  @Override
  public UnifiedApiQuery toUnifiedApiQuery() {
    return UnifiedApiQuery.from(query, parameters, timeout);
  }

  @Override
  public Map<String, String> getQueryTags() {
    return this.query.getQueryTags();
  }

  @Override
  public String getType() {
    // Fixed type label returned for every instance.
    return "distinct";
  }

  @Override
  public String describe() {
    return new ToStringBuilder(this)
        .append("query", this.query.describe())
        .append("parameters", this.parameters)
        .append("timeout", this.timeout)
        .toString();
  }

  @Override
  public void contributeQueryTags(SpanBuilder spanBuilder) {
    QueryUtil.contributeQueryTags(this.query, spanBuilder);
  }
}
