/*
 * Wraps a list query with its parameter values, a flag saying whether values may be dictionarized,
 * and an optional timeout, for use through the common runnable-query contract. Lombok generates
 * the getters, equality, hashing, toString and a constructor taking the four fields in declaration
 * order, so reordering fields changes the constructor's argument order.
 */
package com.ixdaro.database.internal.query.runner;

import com.ixdaro.database.internal.query.InternalListQuery;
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
 * {@link IRunnableQuery} for {@link InternalListQuery}.
 *
 * @param query The query to run.
 * @param parameters The parameter values.
 * @param dictionarizedValues Whether the values can be dictionarized.
 * @param timeout The timeout for the query.
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class ListRunnableQuery implements IRunnableQuery {

  private final InternalListQuery query;
  private final Map<String, Object> parameters;
  /**
   * Not passed to the conversion below; it is exposed by the generated getter and included in
   * describe and equality.
   */
  private final boolean dictionarizedValues;
  /**
   * May be null, and is then still passed unchanged to the conversion.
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
    return "list";
  }

  @Override
  public String describe() {
    return new ToStringBuilder(this)
        .append("query", this.query.describe())
        .append("parameters", this.parameters)
        .append("dictionarizedValues", this.dictionarizedValues)
        .append("timeout", this.timeout)
        .toString();
  }

  @Override
  public void contributeQueryTags(SpanBuilder spanBuilder) {
    QueryUtil.contributeQueryTags(this.query, spanBuilder);
  }
}
