package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.sql.internal.query.SqlSelectQuery;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * How the result of a SQL query is read: its selected fields and aggregates, and the result
 * columns of each.
 */
@Getter
public class SqlResultModel {

  private final List<SqlResolvedSelectionField> selectionFields;
  private final List<SqlResolvedAggregatedElement> aggregatedElements;

  public SqlResultModel(
      final List<SqlResolvedSelectionField> selectionFields,
      final List<SqlResolvedAggregatedElement> aggregatedElements) {
    this.selectionFields = List.copyOf(selectionFields);
    this.aggregatedElements = List.copyOf(aggregatedElements);
  }

  /** @return the model of the selected fields of the query, typed by the schema */
  public static SqlResultModel of(final SqlSelectQuery query, final SqlDataSchema schema) {
    final List<SqlResolvedSelectionField> fields = new ArrayList<>();
    for (final AliasedField field : query.getSelectedFields()) {
      final var type =
          schema.getTable(query.getBaseTable()).getField(field.getFieldPath().getField()).getType();
      fields.add(
          new SqlResolvedSelectionField(
              field.getAlias(), type, List.of(new SqlResultColumn(field.getAlias(), type)), null));
    }
    return new SqlResultModel(fields, List.of());
  }

  /** @return the result columns of the field */
  public List<SqlResultColumn> getSqlResultColumn(final SqlResolvedSelectionField field) {
    return field.getColumns();
  }

  /** @return the result columns of the aggregate */
  public List<SqlResultColumn> getSqlResultColumn(final SqlResolvedAggregatedElement element) {
    return element.getColumns();
  }
}
