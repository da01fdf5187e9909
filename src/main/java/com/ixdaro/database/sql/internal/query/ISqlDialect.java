/*
 * Gathers the five split dialect interfaces into one dialect type and adds convenience forms on
 * top of them. The added aggregation and insert methods forward to the split methods, passing this
 * dialect as the functions or types argument, so one object answers both the outer call and the
 * lookups made inside it. The typed native-array aggregations drop their ContentType arguments and
 * reuse the untyped forms. Array aggregation and version time travel throw
 * FeatureNotSupportedBySqlDialectException unless an implementation overrides them.
 */
package com.ixdaro.database.sql.internal.query;

import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.ixdaro.database.jdbc.api.ISqlDialectForAggregationFunctions;
import com.ixdaro.database.jdbc.api.ISqlDialectForFunctions;
import com.ixdaro.database.jdbc.api.ISqlDialectForKeywords;
import com.ixdaro.database.jdbc.api.ISqlDialectForTableManagement;
import com.ixdaro.database.jdbc.api.ISqlDialectForTypes;
import com.ixdaro.database.sql.api.query.FeatureNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.api.query.ISqlPart;
import com.ixdaro.database.sql.api.query.SqlPartPlaceholder;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.tech.chunks.api.types.ContentType;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * The SQL of one database: keywords, functions, aggregations, types, literals and table names.
 * The standard SQL forms are the defaults of the split dialect interfaces it extends; a connector
 * overrides what its database writes differently.
 */
public interface ISqlDialect
    extends ISqlDialectForKeywords,
        ISqlDialectForFunctions,
        ISqlDialectForAggregationFunctions,
        ISqlDialectForTypes,
        ISqlDialectForTableManagement {

  /** Wildcard characters of the LIKE operator. */
  List<String> DEFAULT_WILDCARD_CHARACTERS = List.of("%", "_");

  /** @return the formatter used to print the queries, or {@code null} */
  @Nullable
  default SqlFormatter.Formatter sqlFormatter() {
    // Null means no formatter is set, so any caller printing queries has to cope with a null
    // result.
    return null;
  }

  /** Writes the named parameter of that name in the SQL. */
  default void appendNamedParameter(
      final StringBuilder sb, final String parameterName, final Object parameterValue) {
    // The value is ignored here; only the dialect's prefix and the name are written, so with a
    // prefix ":" and the name p1 the SQL gets ":p1".
    sb.append(namedParameterPrefix()).append(parameterName);
  }

  // ---------------------------------------------------------------- aggregations

  default List<ISqlPart> sumNativeArrayFunction(
      final SqlPartPlaceholder column,
      final ContentType inputVectorType,
      final ContentType resultVectorType) {
    // The vector types are dropped and the untyped form answers, so a dialect whose SQL depends on
    // the input or result vector type has to override this overload.
    return sumNativeArrayFunction(column);
  }

  /**
   * Same as the sum overload: both ContentType arguments are ignored.
   */
  default List<ISqlPart> sumProductWithNativeArrayFunction(
      final SqlPartPlaceholder arrayColumn,
      final List<SqlPartPlaceholder> scalarColumns,
      final ContentType inputVectorType,
      final ContentType resultVectorType) {
    return sumProductWithNativeArrayFunction(arrayColumn, scalarColumns);
  }

  /**
   * Ignores both vector types, like the other typed native-array forms.
   */
  default List<ISqlPart> longNativeArrayFunction(
      final SqlPartPlaceholder column,
      final ContentType inputVectorType,
      final ContentType resultVectorType) {
    return longNativeArrayFunction(column);
  }

  default List<ISqlPart> shortNativeArrayFunction(
      final SqlPartPlaceholder column,
      final ContentType inputVectorType,
      final ContentType resultVectorType) {
    return shortNativeArrayFunction(column);
  }

  default List<ISqlPart> grossNativeArrayFunction(
      final SqlPartPlaceholder column,
      final ContentType inputVectorType,
      final ContentType resultVectorType) {
    return grossNativeArrayFunction(column);
  }

  /**
   * Passes this dialect as the functions dialect, so the product is built from this dialect's own
   * scalar functions.
   */
  default List<ISqlPart> productFunction(final SqlPartPlaceholder column) {
    return productFunction(column, this);
  }

  /**
   * Same as productFunction: this dialect supplies the functions used inside.
   */
  default List<ISqlPart> singleValueFunction(final SqlPartPlaceholder column) {
    return singleValueFunction(column, this);
  }

  /** Unlike the split dialect's default, fails with the declared exception. */
  @Override
  default List<ISqlPart> generateArrayAgg(
      final SqlPartPlaceholder indexColumn,
      final SqlPartPlaceholder valueColumn,
      @Nullable final ContentType resultVectorType)
      throws FeatureNotSupportedBySqlDialectException {
    // An implementation that overrides this, such as SplitSqlDialectAdapter, replaces the failure
    // with its own answer.
    throw new FeatureNotSupportedBySqlDialectException(
        "This dialect does not support multi-rows vectors");
  }

  // ---------------------------------------------------------------- tables

  default String insertSingleRowInto(final SqlTableId tableId, final List<Object> expressionList) {
    // Passes this dialect as the types dialect, so every value in the row is written with this
    // dialect's literals.
    return insertSingleRowInto(tableId, expressionList, this);
  }

  default String insertMultipleRowsInto(final SqlTableId tableId, final List<List<Object>> rows) {
    // Same as insertSingleRowInto, with this dialect writing the values of every row.
    return insertMultipleRowsInto(tableId, rows, this);
  }

  @Override
  default String tableNameWithVersionAndAlias(
      final String tableQueryExpression, final String aliasClause, final Integer version)
      throws FeatureNotSupportedBySqlDialectException {
    // Only reading by version is refused here; the timestamp form is not overridden and keeps the
    // split interface's behaviour.
    throw new FeatureNotSupportedBySqlDialectException(
        "This dialect does not support time-travel with version versioning.");
  }

  /** @return the quoted {@code catalog.schema} name (the catalog is optional) */
  default String fullyQualifiedSchemaName(@Nullable final String catalogName, final String schemaName) {
    // With double-quote quoting and a dot separator, catalog c and schema s give "c"."s"; a null
    // catalog gives just "s", with no separator.
    return (catalogName == null ? "" : quoteIdentifier(catalogName) + tableAndFieldSeparator())
        + quoteIdentifier(schemaName);
  }
}
