/*
 * Collects the parts of an aggregate query in one AggregateQuery builder. Each step returns this
 * same object, typed as the interface for the step that may follow: table, condition,
 * aggregations, grouping fields, then optional chunk size, partitioning, NUMA node selector and
 * tags. The table name is checked against the schema when it is set, and grouping fields are
 * checked against that table, so forTable must come before groupBy. toQuery adds a contributors
 * count to the aggregations and builds the query; compile passes that query to the subclass's
 * compileQuery.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AAggregateQueryBuilder
    implements IAggregateQueryBuilder,
        IAggregateQueryBuilder.IAggregateQueryBuilderWithTable,
        IAggregateQueryBuilder.IAggregateQueryBuilderWithCondition,
        IAggregateQueryBuilder.IAggregateQueryBuilderWithElement,
        IAggregateQueryBuilder.IAggregateQueryCompiler {

  /**
   * Schema used only to check that the base table and grouping fields exist.
   */
  protected final IDatabaseSchema databaseSchema;

  /**
   * Holds all state collected so far; most setters store the builder the setter returns back into
   * this field.
   */
  private AggregateQuery.AggregateQueryBuilder builder = AggregateQuery.builder();

  @Override
  public final IAggregateQueryBuilderWithTable forTable(String baseTable) {
    // Called only for its check: the lookup result is discarded, and any exception it throws stops
    // the table name from being stored.
    this.databaseSchema.getTable(baseTable);
    this.builder = this.builder.baseTable(baseTable);
    return this;
  }

  @Override
  public final IAggregateQueryCompiler groupBy(List<AliasedField> groupByFields) {
    // groupBy reads the table from the builder, so calling it before forTable fails here with a
    // NullPointerException carrying this message.
    String table = Objects.requireNonNull(this.builder.getBaseTable(), "the table name was not set");
    // Every grouping field must resolve in the base table before any of them is stored.
    QueryBuilderUtils.validateFields(this.databaseSchema, table, groupByFields);
    this.builder = this.builder.groupByFields(groupByFields);
    return this;
  }

  @Override
  public final IAggregateQueryBuilderWithElement aggregate(
      List<? extends IAggregatedElement> aggregations) {
    this.builder = this.builder.aggregations(aggregations);
    return this;
  }

  @Override
  public final IAggregateQueryBuilderWithCondition withoutCondition() {
    // Having no condition is expressed as BaseConditions.TRUE rather than null, so the query
    // always carries a condition.
    return withCondition(BaseConditions.TRUE);
  }

  @Override
  public final IAggregateQueryBuilderWithCondition withCondition(
      @NonNull ICondition queryCondition) {
    this.builder = this.builder.condition(queryCondition);
    return this;
  }

  @Override
  public final IAggregateQueryCompiler withChunkSize(int chunkSize) {
    this.builder = this.builder.chunkSize(chunkSize);
    return this;
  }

  @Override
  public final INeedNumaNodeSelector withCustomPartitioning(IPartitioning partitioning) {
    this.builder = this.builder.partitioning(partitioning);
    return this;
  }

  @Override
  public final IAggregateQueryCompiler withCustomNumaNodeSelector(INumaNodeSelector selector) {
    this.builder = this.builder.numaNodeSelector(selector);
    return this;
  }

  @Override
  public IAggregateQueryCompiler withQueryTags(Map<String, String> tags) {
    // Map.copyOf stores an immutable snapshot, so later changes to the caller's map do not reach
    // the query, and a null key or value makes this call throw.
    this.builder = this.builder.queryTags(Map.copyOf(tags));
    return this;
  }

  /**
   * Before building, toQuery replaces the aggregations already set with the enriched list; that
   * call's return value is not kept, so the enrichment reaches the build only through the builder
   * itself.
   */
  @Override
  public AggregateQuery toQuery() {
    // Enrich the query with the contributors count, based on the other user aggregations
    this.builder.aggregations(
        AggregationUtil.enrichWithContributorsCount(this.builder.getAggregations()));
    return this.builder.build();
  }

  @Override
  public IPreparedAggregateQuery compile() {
    // compile goes through toQuery, so compiled queries carry the contributors count as well.
    return compileQuery(toQuery());
  }

  /**
   * Subclasses turn the finished query into a prepared query.
   */
  protected abstract IPreparedAggregateQuery compileQuery(AggregateQuery query);
}
