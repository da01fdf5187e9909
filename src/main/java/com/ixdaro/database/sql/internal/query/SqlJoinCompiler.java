package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelInformation;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.tech.core.api.exceptions.service.NotImplementedException;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * Writes the FROM clause of a query and the references to the columns of its tables.
 */
public class SqlJoinCompiler {

  private final ISqlDialect dialect;

  public SqlJoinCompiler(final ISqlDialect dialect) {
    this.dialect = dialect;
  }

  /** @return the alias of the base table */
  public String baseTableAlias(final String baseTable) {
    return dialect.quoteIdentifier(baseTable);
  }

  /**
   * @return the reference to the external column of the field
   * @throws com.ixdaro.tech.core.api.exceptions.service.NotFoundException for an unknown table or
   *     field
   */
  public String column(final SqlDataSchema schema, final String baseTable, final FieldPath field) {
    if (!field.getPath().isEmpty()) {
      throw new NotImplementedException(
          "Fields reached through joins are not supported in SQL queries: " + field);
    }
    return reference(baseTable, schema.getTable(baseTable).getField(field.getField()).getExternalName());
  }

  /** @return the references to the external columns of the field: one per element of a vector field */
  public List<String> columns(final SqlDataSchema schema, final String baseTable, final FieldPath field) {
    return field.getPath().isEmpty()
        ? schema.getTable(baseTable).getField(field.getField()).getExternalNames().stream()
            .map(name -> reference(baseTable, name)).toList()
        : List.of(column(schema, baseTable, field));
  }

  private String reference(final String baseTable, final String externalName) {
    return baseTableAlias(baseTable) + dialect.tableAndFieldSeparator() + dialect.quoteIdentifier(externalName);
  }

  /** Appends the base table (read at its time travel version) and its alias. */
  public void appendFrom(
      final SqlFragment fragment,
      final SqlDataSchema schema,
      final String baseTable,
      @Nullable final ITimeTravelInformation timeTravelInformation) {
    final var table = schema.getTable(baseTable).getExternalTable();
    final String aliasClause = dialect.asKeyword() + baseTableAlias(baseTable);
    fragment.append(dialect.fromKeyword());
    if (timeTravelInformation == null) {
      fragment.append(table.getFqName()).append(aliasClause);
    } else {
      timeTravelInformation.appendTable(fragment, dialect, table, aliasClause);
    }
  }
}
