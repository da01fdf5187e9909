/*
 * Assembles a query that fetches rows of one table by key. The table, the selected fields and
 * optional tags go into a GetByKeyQuery builder, and each step returns this object typed as the
 * interface for the next step. forTable rejects tables with no key fields, and the field steps
 * validate against the table it stored, so forTable comes first. compile builds the query through
 * toQuery and passes it to the subclass's compileQuery.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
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
 * Query builder implementation for user-requested get-by-key queries that uses no internal features
 * such as partitioning, NUMA node selection, etc..
 */
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AGetByKeyQueryCompiler
    implements IGetByKeyQueryBuilder.IGetByKeyCompiler,
        IGetByKeyQueryBuilder<IGetByKeyQueryBuilder.IGetByKeyCompiler>,
        IGetByKeyQueryBuilder.IGetByKeyQueryBuilderWithTable<IGetByKeyQueryBuilder.IGetByKeyCompiler> {

  /**
   * Schema used for the table check, field validation and listing all fields.
   */
  protected final IDatabaseSchema databaseSchema;

  /**
   * Set only after validateTable passes; read by the field-selection methods.
   */
  protected String baseTable;

  protected GetByKeyQuery.GetByKeyQueryBuilder builder = GetByKeyQuery.builder();

  @Override
  public IPreparedGetByKeyQuery compile() {
    return compileQuery(toQuery());
  }

  /**
   * Subclasses turn the built query into a prepared query.
   */
  protected abstract IPreparedGetByKeyQuery compileQuery(GetByKeyQuery query);

  @Override
  public GetByKeyQuery toQuery() {
    return this.builder.build();
  }

  @Override
  public IGetByKeyQueryBuilderWithTable<IGetByKeyCompiler> forTable(String table) {
    // Validation runs before anything is stored, so a rejected table leaves baseTable and the
    // builder unchanged.
    validateTable(table);
    this.baseTable = table;
    this.builder.baseTable(table);
    return this;
  }

  /**
   * Throws either from the schema lookup for an unknown table, or with IllegalArgumentException
   * when the table's key field names are empty. Subclasses may override it because it is
   * protected.
   */
  protected void validateTable(String tableName) {
    IDataTable table = this.databaseSchema.getTable(tableName);
    if (table.getKeyFieldNames().isEmpty()) {
      throw new IllegalArgumentException(
          "The table '"
              + tableName
              + "' has no key fields. A get-by-key query is impossible on a table with no key"
              + " fields.");
    }
  }

  @Override
  public IGetByKeyCompiler withAliasedFields(List<AliasedField> fields) {
    // Calling a field step before forTable fails here with a NullPointerException carrying this
    // message.
    String table = Objects.requireNonNull(baseTable, "The table name was not set.");
    QueryBuilderUtils.validateFields(this.databaseSchema, table, fields);
    this.builder = this.builder.fields(fields);
    return this;
  }

  @Override
  public IGetByKeyCompiler selectingAllTableFields() {
    // Selects every field of the table in the order getFields returns them, each aliased by
    // AliasedField.fromFieldName. The list still goes through the same validation.
    List<AliasedField> allFields =
        this.databaseSchema.getTable(this.baseTable).getFields().stream()
            .map(IDataTableField::getName)
            .map(AliasedField::fromFieldName)
            .toList();
    return withAliasedFields(allFields);
  }

  @Override
  public IGetByKeyCompiler withFieldsWithoutAlias(List<FieldPath> fields) {
    // Unaliased paths are converted by QueryBuilderUtils and then validated like aliased fields.
    return withAliasedFields(QueryBuilderUtils.toPositionalSelectionFields(fields));
  }

  @Override
  public IGetByKeyCompiler withQueryTags(Map<String, String> tags) {
    // Map.copyOf keeps an immutable snapshot; null keys or values make it throw.
    this.builder = this.builder.queryTags(Map.copyOf(tags));
    return this;
  }
}
