package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.chunks.internal.types.FieldTypeUtil;
import com.ixdaro.database.internal.query.resolution.IResultModel;
import com.ixdaro.database.internal.query.resolution.SanitizedColumnIdentifier;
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
public class SqlResultModel
    implements IResultModel<SqlResolvedSelectionField, SqlResolvedAggregatedElement> {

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
      final var dataField = schema.getTable(query.getBaseTable()).getField(field.getFieldPath().getField());
      final var type = dataField.getType();
      fields.add(
          new SqlResolvedSelectionField(
              field.getAlias(), type, dataField.getColumnAliases(field.getAlias()).stream()
                  .map(alias -> new SqlResultColumn(new SanitizedColumnIdentifier(alias), type)).toList(), null, null));
    }
    return new SqlResultModel(fields, List.of());
  }

  /**
   * @return the model of the query of the engine: its selected fields typed by the schema, and
   *     its aggregates, each read from the one result column named by its alias; in an
   *     aggregate query, each grouping field gets the schema's dictionary of its values, filled
   *     by the results
   */
  public static SqlResultModel of(final UnifiedApiQuery apiQuery, final SqlDataSchema schema) {
    final List<SqlResolvedSelectionField> fields = new ArrayList<>();
    final SqlSelectQuery selectQuery = SqlSelectQuery.from(apiQuery);
    final List<SqlResolvedSelectionField> selected = of(selectQuery, schema).getSelectionFields();
    for (int i = 0; i < selected.size(); i++) {
      final SqlResolvedSelectionField f = selected.get(i);
      fields.add(apiQuery.getAggregations().isEmpty() ? f : new SqlResolvedSelectionField(
          f.getFieldAlias(), f.getType(), f.getColumns(), null,
          schema.getResultDictionary(selectQuery.getBaseTable(),
              selectQuery.getSelectedFields().get(i).getFieldPath().getField(), f.getType())));
    }
    final List<SqlResolvedAggregatedElement> aggregates = new ArrayList<>();
    for (final IAggregatedElement element : apiQuery.getAggregations()) {
      aggregates.add(
          new SqlResolvedAggregatedElement(
              element,
              columns -> columns.getFirst(),
              List.of(
                  new SqlResultColumn(
                      new SanitizedColumnIdentifier(element.getName()),
                      FieldTypeUtil.from(element.getDataType()).nullable(true).build()))));
    }
    return new SqlResultModel(fields, aggregates);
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
