/*
 * Collects a distinct-values query in a DistinctQuery builder: table, condition, selected fields,
 * and an optional result limit and tags. Each step returns this object, typed as the interface for
 * the next step. The table name is kept both in the builder and in baseTable, because field
 * validation reads baseTable, so forTable must be called before any fields are given. toQuery
 * builds the query as collected, and compile hands it to the subclass's compileQuery.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchema;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/** Base {@link IDistinctQueryBuilder} using no partitioning. */
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class ADistinctQueryBuilder
    implements IDistinctQueryBuilder,
        IDistinctQueryBuilder.IBuilderForCondition<IDistinctQueryBuilder.IDistinctQueryCompiler>,
        IDistinctQueryBuilder.IBuilderForFields<IDistinctQueryBuilder.IDistinctQueryCompiler>,
        IDistinctQueryBuilder.IDistinctQueryCompiler {

  /**
   * Schema used to check the base table and the selected fields.
   */
  protected final IDatabaseSchema databaseSchema;

  /** Name of the table on which data is fetched. */
  protected String baseTable;

  /**
   * forTable and withCondition ignore the setter's return value; the other setters store it back
   * here.
   */
  protected DistinctQuery.DistinctQueryBuilder builder = DistinctQuery.builder();

  @Override
  public final IBuilderForCondition<IDistinctQueryCompiler> forTable(String baseTable) {
    // The name is stored before the schema check, so a table that fails the check is still left in
    // baseTable, though not in the builder.
    this.baseTable = baseTable;
    // Just a sanity check of the table's existence. May throw.
    this.databaseSchema.getTable(baseTable);
    this.builder.baseTable(baseTable);
    return this;
  }

  @Override
  public final IDistinctQueryCompiler withAliasedFields(List<AliasedField> aliasedFields) {
    // Calling a field step before forTable fails here with a NullPointerException carrying this
    // message.
    String table = Objects.requireNonNull(baseTable, "The table name was not set.");
    QueryBuilderUtils.validateFields(this.databaseSchema, table, aliasedFields);
    this.builder = this.builder.fields(aliasedFields);
    return this;
  }

  @Override
  public IDistinctQueryCompiler withFieldsWithoutAlias(List<FieldPath> fields) {
    // Unaliased paths are first turned into aliased fields by QueryBuilderUtils, then take the
    // same validation path as aliased ones.
    return withAliasedFields(QueryBuilderUtils.toPositionalSelectionFields(fields));
  }

  @Override
  public IBuilderForFields<IDistinctQueryCompiler> withoutCondition() {
    // Having no condition is expressed as BaseConditions.TRUE, so the built query never lacks a
    // condition.
    return withCondition(BaseConditions.TRUE);
  }

  @Override
  public final IBuilderForFields<IDistinctQueryCompiler> withCondition(
      @NonNull ICondition queryCondition) {
    // @NonNull has already rejected null by this point.
    this.builder.condition(queryCondition);
    return this;
  }

  @Override
  public final IDistinctQueryCompiler withResultsLimit(int resultsLimit) {
    this.builder = this.builder.limit(resultsLimit);
    return this;
  }

  @Override
  public final IDistinctQueryCompiler withQueryTags(Map<String, String> tags) {
    // The map is snapshotted with Map.copyOf; null keys or values make it throw.
    this.builder = this.builder.queryTags(Map.copyOf(tags));
    return this;
  }

  @Override
  public final DistinctQuery toQuery() {
    return this.builder.build();
  }

  /**
   * Compile the query builder to a {@link IPreparedDistinctQuery}.
   *
   * @return a prepared query
   */
  @Override
  public final IPreparedDistinctQuery compile() {
    // Each call builds a new query from the current builder state and lets the subclass prepare
    // it.
    return compileQuery(toQuery());
  }

  /**
   * Subclasses turn the built query into a prepared query.
   */
  protected abstract IPreparedDistinctQuery compileQuery(DistinctQuery query);
}
