/*
 * Builds a get-by-key query step by step. At forTable it checks that the table exists and declares
 * at least one key field, then records the table both in a field and in the Lombok GetByKeyQuery
 * builder. Field selection checks the requested fields against that table, so forTable must be
 * called first. selectingAllTableFields expands to every field of the table, in the order
 * getFields returns them. compile builds the query and hands it to the subclass's compileQuery for
 * preparation.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Base implementation of {@link IGetByKeyQueryBuilder}s.
 *
 */
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AGetByKeyQueryCompiler
    implements IGetByKeyQueryBuilder.IGetByKeyCompiler,
        IGetByKeyQueryBuilder<IGetByKeyQueryBuilder.IGetByKeyCompiler>,
        IGetByKeyQueryBuilder.IGetByKeyQueryBuilderWithTable<
            IGetByKeyQueryBuilder.IGetByKeyCompiler> {

  /** The database schema. Used to validate fields. */
  protected final IDatabaseSchema databaseSchema;

  /** The base table. */
  protected String baseTable;

  /** The current {@link GetByKeyQuery.GetByKeyQueryBuilder}. */
  protected GetByKeyQuery.GetByKeyQueryBuilder builder = GetByKeyQuery.builder();

  @Override
  public GetByKeyQuery toQuery() {
    return this.builder.build();
  }

  @Override
  public IGetByKeyQueryBuilderWithTable<IGetByKeyCompiler> forTable(final String tableName) {
    // Validation runs before anything is stored, so a missing table or one without key fields
    // leaves baseTable and the builder unchanged.
    this.validateTable(tableName);
    this.baseTable = tableName;

    // The builder's return value is not reassigned; the Lombok setter changes the builder itself.
    this.builder.baseTable(tableName);
    return this;
  }

  /**
   * Makes sure that the given table exists and has at least one key field.
   *
   * @param tableName name of the table to be validated.
   */
  private void validateTable(final String tableName) {
    final IDataTable table = this.databaseSchema.getTable(tableName);

    // A table with an empty key field list cannot be looked up by key. It is rejected here with
    // IllegalArgumentException, before any query is built.
    if (table.getKeyFieldNames().isEmpty()) {
      throw new IllegalArgumentException(
          "The table '"
              + tableName
              + "' has no key fields. "
              + "A get-by-key query is impossible on a table with no key fields.");
    }
  }

  @Override
  public IGetByKeyCompiler withAliasedFields(final List<AliasedField> fields) {
    // Throws a NullPointerException with this message if forTable has not set the table yet.
    final String table = Objects.requireNonNull(this.baseTable, "The table name was not set.");

    QueryBuilderUtils.validateFields(this.databaseSchema, table, fields);
    this.builder = builder.fields(fields);
    return this;
  }

  @Override
  public IGetByKeyCompiler selectingAllTableFields() {
    // Each table field name becomes an AliasedField through fromFieldName. The resulting list is
    // then checked like fields passed in by the caller.
    final List<AliasedField> allFields =
        this.databaseSchema.getTable(this.baseTable).getFields().stream()
            .map(IDataTableField::getName)
            .map(AliasedField::fromFieldName)
            .toList();
    return this.withAliasedFields(allFields);
  }

  @Override
  public IGetByKeyCompiler withFieldsWithoutAlias(final List<FieldPath> fields) {
    // Plain field paths are converted to aliased fields by QueryBuilderUtils and then take the
    // aliased path, including its table check.
    return this.withAliasedFields(QueryBuilderUtils.toPositionalSelectionFields(fields));
  }

  @Override
  public IGetByKeyCompiler withQueryTags(final Map<String, String> tags) {
    // Map.copyOf snapshots the tags immutably and throws on null keys or values.
    this.builder = this.builder.queryTags(Map.copyOf(tags));
    return this;
  }

  @Override
  public IInternalPreparedGetByKeyQuery compile() {
    // compile builds from the current builder state and passes the result to the subclass for
    // preparation.
    return this.compileQuery(this.toQuery());
  }

  /** Prepares the {@link GetByKeyQuery}. */
  protected abstract IInternalPreparedGetByKeyQuery compileQuery(GetByKeyQuery query);
}
