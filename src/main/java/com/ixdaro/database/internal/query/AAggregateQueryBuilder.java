/*
 * Collects the parts of an aggregate query step by step in a Lombok-generated AggregateQuery
 * builder. Every step returns this same instance, so the staged interfaces it implements chain
 * into one fluent call sequence. groupBy reads the base table back from the builder to check
 * fields against the schema, so the table must be set first. toQuery adds a contributors-count
 * aggregation to the requested ones before building. compile hands that built query to the
 * subclass's compileQuery, which decides how it is prepared.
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
import lombok.RequiredArgsConstructor;

/**
 * Base implementation of {@link IAggregateQueryBuilder}.
 *
 */
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AAggregateQueryBuilder
    implements IAggregateQueryBuilder,
        IAggregateQueryBuilder.IAggregateQueryBuilderWithTable,
        IAggregateQueryBuilder.IAggregateQueryBuilderWithCondition,
        IAggregateQueryBuilder.IAggregateQueryBuilderWithElement,
        IAggregateQueryBuilder.IAggregateQueryCompiler {

  /** The database schema. Used to validate fields. */
  protected final IDatabaseSchema databaseSchema;

  /** The builder that is used to create the query. */
  private AggregateQuery.AggregateQueryBuilder builder = AggregateQuery.builder();

  @Override
  public final IAggregateQueryBuilderWithTable forTable(final String tableName) {
    // This method call validates that the table exists.
    this.databaseSchema.getTable(tableName);

    // The schema check above runs before the builder is touched, so a rejected table name leaves
    // the builder's state as it was.
    this.builder = this.builder.baseTable(tableName);
    return this;
  }

  @Override
  public final IAggregateQueryCompiler groupBy(final List<AliasedField> fields) {
    // The table is read back from the builder rather than kept in a field. If forTable was never
    // called, this throws a NullPointerException with the message before any field is checked.
    final String table =
        Objects.requireNonNull(this.builder.getBaseTable(), "The table name was not set.");

    // Each grouping field is checked against the base table in the schema, so an unknown field
    // fails when grouping is declared.
    QueryBuilderUtils.validateFields(this.databaseSchema, table, fields);

    this.builder = this.builder.groupByFields(fields);
    return this;
  }

  @Override
  public final IAggregateQueryBuilderWithElement aggregate(
      final List<? extends IAggregatedElement> aggregations) {
    // The aggregations are stored as given. The contributors count is only added in toQuery.
    this.builder = this.builder.aggregations(aggregations);
    return this;
  }

  @Override
  public final IAggregateQueryBuilderWithCondition withoutCondition() {
    // Delegates to withCondition with BaseConditions.TRUE, so the query still carries a condition
    // object when the caller sets none.
    return this.withCondition(BaseConditions.TRUE);
  }

  @Override
  public final IAggregateQueryBuilderWithCondition withCondition(final ICondition condition) {
    this.builder = this.builder.condition(condition);
    return this;
  }

  @Override
  public final IAggregateQueryCompiler withChunkSize(final int chunkSize) {
    // The chunk size is stored as given, with no range check at this step.
    this.builder = this.builder.chunkSize(chunkSize);
    return this;
  }

  @Override
  public final INeedNumaNodeSelector withCustomPartitioning(IPartitioning partitioning) {
    // Returns the stage that asks for a NUMA node selector next, so a custom partitioning is
    // followed by withCustomNumaNodeSelector in the fluent chain.
    this.builder = this.builder.partitioning(partitioning);
    return this;
  }

  @Override
  public final IAggregateQueryCompiler withCustomNumaNodeSelector(final INumaNodeSelector selector) {
    this.builder = this.builder.numaNodeSelector(selector);
    return this;
  }

  @Override
  public IAggregateQueryCompiler withQueryTags(final Map<String, String> tags) {
    // Map.copyOf takes an immutable snapshot, so later changes to the caller's map do not reach
    // the query. It throws on null keys or values.
    this.builder = this.builder.queryTags(Map.copyOf(tags));
    return this;
  }

  @Override
  public AggregateQuery toQuery() {
    // Add a `count(*)` aggregation that will keep track of how many records contributed to an
    // aggregated fact.
    return this.builder
        .aggregations(AggregationUtil.enrichWithContributorsCount(this.builder.getAggregations()))
        .build();
  }

  @Override
  public IPreparedAggregateQuery compile() {
    // compile goes through toQuery, so the prepared query includes the contributors-count
    // aggregation.
    return this.compileQuery(this.toQuery());
  }

  /** Prepares the {@link AggregateQuery}. */
  protected abstract IPreparedAggregateQuery compileQuery(AggregateQuery query);
}
