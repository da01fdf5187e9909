package com.ixdaro.database.internal.query.runner;

import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.QueryUtil;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import io.opentelemetry.api.trace.SpanBuilder;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * {@link IRunnableQuery} for {@link AggregateQuery}.
 *
 * @param query The query to run.
 * @param parameters The parameter values.
 * @param timeout The timeout for the query.
 * @param sizeTracker supplier of {@link IRetrievalResultTracker} used to track aggregate result
 *     size
 * @param feedingQuery Whether this query is pushing data down the pipeline rather than simply
 *     outputting them.
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class AggregateRunnableQuery implements IRunnableQuery {

  private final AggregateQuery query;
  private final Map<String, Object> parameters;
  /**
   * May be null. It is passed unchanged to UnifiedApiQuery.from and describe.
   */
  @Nullable private final Duration timeout;
  @ToString.Exclude private final Supplier<? extends IRetrievalResultTracker> sizeTracker;
  private final boolean feedingQuery;

  @Override
  public UnifiedApiQuery toUnifiedApiQuery() {
    // sizeTracker and feedingQuery are not carried into the unified query. Only query, parameters
    // and timeout are.
    return UnifiedApiQuery.from(query, parameters, timeout);
  }

  @Override
  public Map<String, String> getQueryTags() {
    return this.query.getQueryTags();
  }

  @Override
  public String getType() {
    return "aggregate";
  }

  @Override
  public String describe() {
    // sizeTracker is left out of the description, which uses query.describe() rather than the
    // query's toString.
    return new ToStringBuilder(this)
        .append("query", this.query.describe())
        .append("parameters", this.parameters)
        .append("timeout", this.timeout)
        .append("feedingQuery", this.feedingQuery)
        .toString();
  }

  @Override
  public void contributeQueryTags(SpanBuilder spanBuilder) {
    QueryUtil.contributeQueryTags(this.query, spanBuilder);
  }
}
