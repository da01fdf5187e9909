/*
 * Collects a list query in an InternalListQuery builder: table, condition, selected fields, an
 * optional limit and tags, and the internal-only partitioning and NUMA node selector. Each step
 * returns this object, typed as the interface allowed next. The field steps validate against the
 * table stored by forTable, so that call comes first. There are two outputs. compile builds the
 * full internal query, internal options included, and hands it to the subclass's compileQuery.
 * toQuery returns only the public part, and refuses once an internal option has been set; the
 * isInternalCall flag links the two paths.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.internal.IInternalPreparedListQuery;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/** Not exposed basis for {@link IInternalListQueryBuilder}. */
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AListQueryCompiler
    implements IInternalListQueryBuilder,
        IListQueryBuilder.IBuilderForCondition<IInternalListQueryBuilder.IInternalListQueryCompiler>,
        IListQueryBuilder.IBuilderForFields<IInternalListQueryBuilder.IInternalListQueryCompiler>,
        InternalListQueryBuilders.IListQueryBuilderWithPartitioning<
            IInternalListQueryBuilder.IInternalListQueryCompiler>,
        IInternalListQueryBuilder.IInternalListQueryCompiler {

  /**
   * Schema used to check the table and the selected fields.
   */
  private final IDatabaseSchema databaseSchema;

  /**
   * Set by forTable before the schema check and read by every field step.
   */
  private String baseTable;
  /**
   * Internal query form that carries partitioning and NUMA node selection next to the public query
   * fields.
   */
  private InternalListQuery.InternalListQueryBuilder builder = InternalListQuery.builder();

  // Set once an internal-only option is used: the public query can then no longer be built
  private boolean isInternalCall = false;

  @Override
  public final IListQueryBuilder.IBuilderForCondition<IInternalListQueryCompiler> forTable(
      String baseTable) {
    // Stored before the existence check, so a table that fails the check still ends up in
    // baseTable.
    this.baseTable = baseTable;
    // Just a sanity check of the table's existence. May throw.
    this.databaseSchema.getTable(baseTable);
    this.builder.baseTable(baseTable);
    return this;
  }

  @Override
  public final IInternalListQueryCompiler withAliasedFields(List<AliasedField> aliasedFields) {
    // Calling a field step before forTable fails here with a NullPointerException carrying this
    // message.
    String table = Objects.requireNonNull(this.baseTable, "The table name was not set.");
    QueryBuilderUtils.validateFields(this.databaseSchema, table, aliasedFields);
    this.builder = this.builder.fields(aliasedFields);
    return this;
  }

  @Override
  public final IInternalListQueryCompiler selectingAllTableFields() {
    // Every field of the table, in getFields order, aliased by AliasedField.fromFieldName and
    // validated like user-given fields.
    List<AliasedField> aliasedFields =
        this.databaseSchema.getTable(baseTable).getFields().stream()
            .map(IDataTableField::getName)
            .map(AliasedField::fromFieldName)
            .toList();
    return withAliasedFields(aliasedFields);
  }

  @Override
  public IInternalListQueryCompiler withFieldsWithoutAlias(List<FieldPath> fields) {
    // Unaliased paths are converted by QueryBuilderUtils and then validated like aliased fields.
    return withAliasedFields(QueryBuilderUtils.toPositionalSelectionFields(fields));
  }

  @Override
  public IListQueryBuilder.IBuilderForFields<IInternalListQueryCompiler> withoutCondition() {
    // Having no condition is expressed as BaseConditions.TRUE, so the query always has a
    // condition.
    return withCondition(BaseConditions.TRUE);
  }

  @Override
  public final IListQueryBuilder.IBuilderForFields<IInternalListQueryCompiler> withCondition(
      @NonNull ICondition queryCondition) {
    // The setter's return value is ignored here; @NonNull has already rejected null.
    this.builder.condition(queryCondition);
    return this;
  }

  @Override
  public final IInternalListQueryCompiler withResultsLimit(int resultsLimit) {
    this.builder = this.builder.limit(resultsLimit);
    return this;
  }

  @Override
  public final InternalListQueryBuilders.IListQueryBuilderWithPartitioning<IInternalListQueryCompiler>
      withCustomPartitioning(IPartitioning partitioning) {
    this.builder = this.builder.partitioning(partitioning);
    // From here on toQuery throws, while compile still works and passes the partitioning along;
    // the flag is never reset, so this builder stays internal-only.
    this.isInternalCall = true;
    return this;
  }

  @Override
  public final IInternalListQueryCompiler withCustomNumaNodeSelector(
      INumaNodeSelector selector) {
    this.builder = this.builder.numaNodeSelector(selector);
    // A NUMA node selector alone is enough to mark the builder internal-only, even without custom
    // partitioning.
    this.isInternalCall = true;
    return this;
  }

  @Override
  public final IInternalListQueryCompiler withQueryTags(Map<String, String> tags) {
    // Map.copyOf keeps an immutable snapshot; null keys or values make it throw.
    this.builder = this.builder.queryTags(Map.copyOf(tags));
    return this;
  }

  @Override
  public final ListQuery toQuery() {
    // For example, after withCustomPartitioning(p) this throws IxdaRoRuntimeException. Without any
    // internal option, it returns the public projection of the built query.
    if (this.isInternalCall) {
      throw new IxdaRoRuntimeException(
          "This method should not be called by internal code,"
              + " compile the query to prepared query instead.");
    }
    // Only the public fields are used
    return this.builder.build().toPublicListQuery();
  }

  @Override
  public final IInternalPreparedListQuery compile() {
    // Builds directly rather than through toQuery, so the isInternalCall guard does not apply and
    // the internal options reach compileQuery.
    return compileQuery(this.builder.build());
  }

  /**
   * Subclasses receive the full internal query, including partitioning and NUMA node selection.
   */
  protected abstract IInternalPreparedListQuery compileQuery(InternalListQuery query);
}
