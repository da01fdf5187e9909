/*
 * Collects a list query in a Lombok InternalListQuery builder. Every step returns this instance,
 * so the staged public and internal interfaces chain fluently. The table is kept in its own field
 * and must be set before field selection, which checks fields against it. Two internal-only
 * options, custom partitioning and NUMA node selector, set a flag that makes toQuery refuse to
 * produce a public ListQuery. compile does not look at the flag and passes the internal query to
 * the subclass's compileQuery.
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
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Base implementation of {@link IInternalListQueryBuilder}s.
 *
 */
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AListQueryCompiler
    implements IInternalListQueryBuilder,
        IListQueryBuilder.IBuilderForCondition<IInternalListQueryBuilder.IInternalListQueryCompiler>,
        IListQueryBuilder.IBuilderForFields<IInternalListQueryBuilder.IInternalListQueryCompiler>,
        InternalListQueryBuilders.IListQueryBuilderWithPartitioning<
            IInternalListQueryBuilder.IInternalListQueryCompiler>,
        IInternalListQueryBuilder.IInternalListQueryCompiler {

  /** The database schema. Used to validate fields. */
  private final IDatabaseSchema databaseSchema;

  /** The base table. */
  private String baseTable;

  /** The current {@link InternalListQuery.InternalListQueryBuilder}. */
  private InternalListQuery.InternalListQueryBuilder builder = InternalListQuery.builder();

  /**
   * Set once an internal-only option (custom partitioning or NUMA node selector) is used, in which
   * case {@link #toQuery()} refuses to build a public {@link ListQuery}.
   */
  private boolean isInternalCall = false;

  @Override
  public final IListQueryBuilder.IBuilderForCondition<IInternalListQueryCompiler> forTable(
      final String tableName) {
    // The name is stored before the schema check, and field selection reads it afterwards.
    this.baseTable = tableName;

    // This method call validates that the table exists.
    this.databaseSchema.getTable(tableName);

    // The builder's return value is not reassigned; the Lombok setter changes the builder itself.
    this.builder.baseTable(tableName);
    return this;
  }

  @Override
  public final IInternalListQueryCompiler withAliasedFields(final List<AliasedField> fields) {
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
  public final IInternalListQueryCompiler selectingAllTableFields() {
    // Each table field name becomes an AliasedField through fromFieldName, in the order getFields
    // returns them. The list is then checked like caller-supplied fields.
    final List<AliasedField> fields =
        this.databaseSchema.getTable(this.baseTable).getFields().stream()
            .map(IDataTableField::getName)
            .map(AliasedField::fromFieldName)
            .toList();
    return this.withAliasedFields(fields);
  }

  @Override
  public IInternalListQueryCompiler withFieldsWithoutAlias(final List<FieldPath> fields) {
    // Plain field paths are converted by QueryBuilderUtils into aliased fields and then take the
    // aliased path.
    return this.withAliasedFields(QueryBuilderUtils.toPositionalSelectionFields(fields));
  }

  @Override
  public IListQueryBuilder.IBuilderForFields<IInternalListQueryCompiler> withoutCondition() {
    // Delegates to withCondition with BaseConditions.TRUE, so the query always carries a condition
    // object.
    return this.withCondition(BaseConditions.TRUE);
  }

  @Override
  public final IListQueryBuilder.IBuilderForFields<IInternalListQueryCompiler> withCondition(
      final ICondition condition) {
    this.builder = this.builder.condition(condition);
    return this;
  }

  @Override
  public final IInternalListQueryCompiler withResultsLimit(final int limit) {
    // The limit is stored as given; no range check is made at this step.
    this.builder = this.builder.limit(limit);
    return this;
  }

  @Override
  public final InternalListQueryBuilders.IListQueryBuilderWithPartitioning<
          IInternalListQueryCompiler>
      withCustomPartitioning(final IPartitioning partitioning) {
    this.builder = this.builder.partitioning(partitioning);
    // Nothing in this class resets the flag. Once set, toQuery fails for the rest of this
    // builder's life, even if the chain continues normally.
    this.isInternalCall = true;
    return this;
  }

  @Override
  public final IInternalListQueryCompiler withCustomNumaNodeSelector(
      final INumaNodeSelector selector) {
    this.builder = this.builder.numaNodeSelector(selector);
    // Either internal-only option alone is enough to set the flag. Calling both, as the staged
    // interfaces lead to, sets it twice without other effect.
    this.isInternalCall = true;
    return this;
  }

  @Override
  public final IInternalListQueryCompiler withQueryTags(final Map<String, String> tags) {
    // Map.copyOf snapshots the tags immutably and throws on null keys or values.
    this.builder = this.builder.queryTags(Map.copyOf(tags));
    return this;
  }

  @Override
  public final ListQuery toQuery() {
    // Once an internal-only option has been used, a public query is refused with
    // IxdaRoRuntimeException rather than built from the internal one.
    if (this.isInternalCall) {
      throw new IxdaRoRuntimeException(
          "This method should not be called by internal code, "
              + "compile the query to prepared query instead.");
    }
    // The internal query is built first and then converted by toPublicListQuery into the public
    // ListQuery form.
    return this.builder.build().toPublicListQuery();
  }

  @Override
  public final IInternalPreparedListQuery compile() {
    // Builds the InternalListQuery directly rather than through toQuery. It therefore works
    // whether or not the internal-only flag is set, and keeps the partitioning and selector
    // settings for preparation.
    return this.compileQuery(this.builder.build());
  }

  /** Prepares the {@link InternalListQuery}. */
  protected abstract IInternalPreparedListQuery compileQuery(final InternalListQuery query);
}
