/*
 * Accumulates the parts of a distinct query in a Lombok DistinctQuery builder. Every step returns
 * this instance, so its staged interfaces chain into a fluent sequence. The base table is kept in
 * its own field as well as in the builder. Field selection reads that field to check fields
 * against the schema, so forTable must come first. compile builds the query and passes it to the
 * subclass's compileQuery for preparation.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchema;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Base implementation of {@link IDistinctQueryBuilder}.
 *
 */
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class ADistinctQueryBuilder
    implements IDistinctQueryBuilder,
        IDistinctQueryBuilder.IBuilderForCondition<IDistinctQueryBuilder.IDistinctQueryCompiler>,
        IDistinctQueryBuilder.IBuilderForFields<IDistinctQueryBuilder.IDistinctQueryCompiler>,
        IDistinctQueryBuilder.IDistinctQueryCompiler {

  /** The database schema. Used to validate fields. */
  protected final IDatabaseSchema databaseSchema;

  /** The base table. */
  protected String baseTable;

  /** The current {@link DistinctQuery.DistinctQueryBuilder}. */
  protected DistinctQuery.DistinctQueryBuilder builder = DistinctQuery.builder();

  @Override
  public final IBuilderForCondition<IDistinctQueryCompiler> forTable(final String tableName) {
    this.baseTable = tableName;

    // This method call validates that the table exists.
    this.databaseSchema.getTable(tableName);

    // The builder's return value is not reassigned here, unlike the other steps; this relies on
    // the Lombok builder setter changing the builder itself.
    builder.baseTable(tableName);
    return this;
  }

  @Override
  public final IDistinctQueryCompiler withAliasedFields(final List<AliasedField> fields) {
    // Throws a NullPointerException with this message if forTable was not called before selecting
    // fields.
    final String table = Objects.requireNonNull(this.baseTable, "The table name was not set.");

    // Every requested field is checked against the base table, so an unknown field fails at
    // selection time.
    QueryBuilderUtils.validateFields(this.databaseSchema, table, fields);

    this.builder = this.builder.fields(fields);
    return this;
  }

  @Override
  public IDistinctQueryCompiler withFieldsWithoutAlias(final List<FieldPath> fields) {
    // Plain field paths are turned into aliased fields by QueryBuilderUtils, then go through the
    // same table check as aliased fields.
    return this.withAliasedFields(QueryBuilderUtils.toPositionalSelectionFields(fields));
  }

  @Override
  public IBuilderForFields<IDistinctQueryCompiler> withoutCondition() {
    // Delegates to withCondition with BaseConditions.TRUE, so the built query always holds a
    // condition object.
    return this.withCondition(BaseConditions.TRUE);
  }

  @Override
  public final IBuilderForFields<IDistinctQueryCompiler> withCondition(final ICondition condition) {
    this.builder = this.builder.condition(condition);
    return this;
  }

  @Override
  public final IDistinctQueryCompiler withResultsLimit(final int limit) {
    // The limit is stored as given; no range check is made at this step.
    this.builder = this.builder.limit(limit);
    return this;
  }

  @Override
  public final IDistinctQueryCompiler withQueryTags(final Map<String, String> tags) {
    // Map.copyOf snapshots the tags immutably and throws on null keys or values.
    this.builder = this.builder.queryTags(Map.copyOf(tags));
    return this;
  }

  @Override
  public final DistinctQuery toQuery() {
    return this.builder.build();
  }

  @Override
  public final IInternalPreparedDistinctQuery compile() {
    // compile builds from the current builder state and leaves preparation to the subclass.
    return this.compileQuery(this.toQuery());
  }

  /** Prepares the {@link DistinctQuery}. */
  protected abstract IInternalPreparedDistinctQuery compileQuery(DistinctQuery query);
}
