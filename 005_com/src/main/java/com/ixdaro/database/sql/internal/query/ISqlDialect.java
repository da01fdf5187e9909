package com.ixdaro.database.sql.internal.query;

import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.ixdaro.database.sql.api.query.FeatureNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.api.query.ISqlPart;
import com.ixdaro.database.sql.api.query.SqlDialectValues;
import com.ixdaro.database.sql.api.query.SqlPartPlaceholder;
import com.ixdaro.database.sql.api.query.TypeNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.core.api.util.IPair;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.List;

/**
 * The SQL of one database: keywords, functions, aggregations, types, literals and table names.
 * Every method has the standard SQL form as default; a connector overrides what its database
 * writes differently.
 */
public interface ISqlDialect {

  /** Wildcard characters of the LIKE operator. */
  List<String> DEFAULT_WILDCARD_CHARACTERS = List.of("%", "_");

  /** @return the formatter used to print the queries, or {@code null} */
  @Nullable
  default SqlFormatter.Formatter sqlFormatter() {
    return null;
  }

  // ---------------------------------------------------------------- keywords

  default String selectKeyword() {
    return "SELECT ";
  }

  default String distinctKeyword() {
    return "DISTINCT";
  }

  default String fromKeyword() {
    return "FROM ";
  }

  default String whereKeyword() {
    return " WHERE ";
  }

  default String groupByKeyword() {
    return "GROUP BY";
  }

  default String inKeyword() {
    return " IN ";
  }

  default String andKeyword() {
    return " AND ";
  }

  default String orKeyword() {
    return " OR ";
  }

  default String asKeyword() {
    return " AS ";
  }

  default String crossJoinKeyword() {
    return "CROSS JOIN";
  }

  default String innerJoinKeyword() {
    return "INNER JOIN";
  }

  default String outerJoinKeyword() {
    return "FULL OUTER JOIN";
  }

  default String leftOuterJoinKeyword() {
    return "LEFT OUTER JOIN";
  }

  default String onKeyword() {
    return " ON ";
  }

  default String notKeyword() {
    return "NOT ";
  }

  default String valuesKeyword() {
    return " VALUES ";
  }

  default String havingKeyword() {
    return "HAVING";
  }

  default String limitKeyword() {
    return "LIMIT";
  }

  default String whiteSpace() {
    return " ";
  }

  default String wildcard() {
    return "*";
  }

  default String argumentSeparator() {
    return ", ";
  }

  default String startGroupSeparator() {
    return "(";
  }

  default String endGroupSeparator() {
    return ")";
  }

  default String statementSeparator() {
    return ";";
  }

  default SqlDialectValues.LiteralParameterType literalParameterType() {
    return SqlDialectValues.LiteralParameterType.POSITIONAL;
  }

  default SqlDialectValues.ResultLimitPosition resultLimitPosition() {
    return SqlDialectValues.ResultLimitPosition.QUERY_END;
  }

  default String positionalParameterName() {
    return "?";
  }

  default String namedParameterPrefix() {
    throw new FeatureNotSupportedBySqlDialectException(
        "This dialect does not support named parameters");
  }

  /** Writes the named parameter of that name in the SQL. */
  default void appendNamedParameter(
      final StringBuilder sb, final String parameterName, final Object parameterValue) {
    sb.append(namedParameterPrefix()).append(parameterName);
  }

  // ---------------------------------------------------------------- functions

  default String equalOperator() {
    return " = ";
  }

  default String unequalOperator() {
    return " <> ";
  }

  default String greaterThanOperator() {
    return " > ";
  }

  default String greaterThanOrEqualOperator() {
    return " >= ";
  }

  default String lowerThanOperator() {
    return " < ";
  }

  default String lowerThanOrEqualOperator() {
    return " <= ";
  }

  default String likeOperator() {
    return " LIKE ";
  }

  default String ifFunction() {
    return "IF(";
  }

  default List<ISqlPart> nullIfFunction(
      final SqlPartPlaceholder column, final SqlPartPlaceholder expression) {
    return DefaultSqlDialectImplementation.nullIfFunction(column, expression);
  }

  default String upperFunction() {
    return "UPPER";
  }

  default List<ISqlPart> castFunction(final SqlPartPlaceholder expression, final String type) {
    return DefaultSqlDialectImplementation.castFunction(expression, type);
  }

  default List<ISqlPart> isNotDistinctFrom(
      final SqlPartPlaceholder column1, final SqlPartPlaceholder column2) {
    return DefaultSqlDialectImplementation.isNotDistinctFrom(column1, column2);
  }

  default List<ISqlPart> coalesceFunction(final SqlPartPlaceholder... columns) {
    return DefaultSqlDialectImplementation.coalesceFunction(columns);
  }

  default List<ISqlPart> positivePartFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.positivePartFunction(column);
  }

  default List<ISqlPart> negativePartFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.negativePartFunction(column);
  }

  default List<ISqlPart> absFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.absFunction(column);
  }

  default List<ISqlPart> squareFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.squareFunction(column);
  }

  default List<ISqlPart> logFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.logFunction(column);
  }

  default List<ISqlPart> isNull(final SqlPartPlaceholder field) {
    return DefaultSqlDialectImplementation.isNull(field);
  }

  default List<ISqlPart> isNotNull(final SqlPartPlaceholder field) {
    return DefaultSqlDialectImplementation.isNotNull(field);
  }

  default String buildLikePatternToContainOperand(final Object operand) {
    return DefaultSqlDialectImplementation.buildLikePatternToContainOperand(
        operand, getLikeWildcardCharacters(), "\\");
  }

  default List<String> getLikeWildcardCharacters() {
    return DEFAULT_WILDCARD_CHARACTERS;
  }

  default List<ISqlPart> ifExpression(
      final List<ISqlPart> condition, final List<ISqlPart> ifTrue, final List<ISqlPart> ifFalse) {
    return DefaultSqlDialectImplementation.ifExpression(ifFunction(), condition, ifTrue, ifFalse);
  }

  default String emptyArray() {
    return "ARRAY()";
  }

  default List<ISqlPart> changeEmptyArrayToNull(final SqlPartPlaceholder inputArray) {
    return DefaultSqlDialectImplementation.changeEmptyArrayToNull(inputArray, emptyArray());
  }

  // ---------------------------------------------------------------- aggregations

  default List<ISqlPart> sumFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.sumFunction(column);
  }

  default List<ISqlPart> sumNativeArrayFunction(final SqlPartPlaceholder column) {
    throw new FeatureNotSupportedBySqlDialectException(
        "This dialect does not support aggregations on arrays");
  }

  default List<ISqlPart> sumNativeArrayFunction(
      final SqlPartPlaceholder column,
      final ContentType inputVectorType,
      final ContentType resultVectorType) {
    return sumNativeArrayFunction(column);
  }

  default List<ISqlPart> sumProductFunction(final List<SqlPartPlaceholder> columnList) {
    return DefaultSqlDialectImplementation.sumProductFunction(columnList);
  }

  default List<ISqlPart> sumProductWithNativeArrayFunction(
      final SqlPartPlaceholder arrayColumn, final List<SqlPartPlaceholder> scalarColumns) {
    throw new FeatureNotSupportedBySqlDialectException(
        "This dialect does not support aggregations on arrays");
  }

  default List<ISqlPart> sumProductWithNativeArrayFunction(
      final SqlPartPlaceholder arrayColumn,
      final List<SqlPartPlaceholder> scalarColumns,
      final ContentType inputVectorType,
      final ContentType resultVectorType) {
    return sumProductWithNativeArrayFunction(arrayColumn, scalarColumns);
  }

  default List<ISqlPart> longNativeArrayFunction(final SqlPartPlaceholder longColumn) {
    throw new FeatureNotSupportedBySqlDialectException(
        "This dialect does not support aggregations on arrays");
  }

  default List<ISqlPart> longNativeArrayFunction(
      final SqlPartPlaceholder column,
      final ContentType inputVectorType,
      final ContentType resultVectorType) {
    return longNativeArrayFunction(column);
  }

  default List<ISqlPart> shortNativeArrayFunction(final SqlPartPlaceholder shortColumn) {
    throw new FeatureNotSupportedBySqlDialectException(
        "This dialect does not support aggregations on arrays");
  }

  default List<ISqlPart> shortNativeArrayFunction(
      final SqlPartPlaceholder column,
      final ContentType inputVectorType,
      final ContentType resultVectorType) {
    return shortNativeArrayFunction(column);
  }

  default List<ISqlPart> grossNativeArrayFunction(final SqlPartPlaceholder column) {
    throw new FeatureNotSupportedBySqlDialectException(
        "This dialect does not support aggregations on arrays");
  }

  default List<ISqlPart> grossNativeArrayFunction(
      final SqlPartPlaceholder column,
      final ContentType inputVectorType,
      final ContentType resultVectorType) {
    return grossNativeArrayFunction(column);
  }

  default List<ISqlPart> productFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.productFunction(column, this::logFunction);
  }

  default List<ISqlPart> minFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.minFunction(column);
  }

  default List<ISqlPart> maxFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.maxFunction(column);
  }

  default List<ISqlPart> countRowsFunction() {
    return DefaultSqlDialectImplementation.countRowsFunction();
  }

  default List<ISqlPart> countFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.countFunction(column);
  }

  default boolean supportsApproxCountDistinct() {
    return true;
  }

  default List<ISqlPart> approxCountDistinctFunction(final SqlPartPlaceholder column) {
    return approxCountDistinctFunction(List.of(column));
  }

  default List<ISqlPart> approxCountDistinctFunction(final List<SqlPartPlaceholder> columnList) {
    return DefaultSqlDialectImplementation.approxCountDistinctFunction(columnList);
  }

  default List<ISqlPart> distinctValuesFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.distinctValuesFunction(column);
  }

  default List<ISqlPart> countDistinctValuesFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.countDistinctValuesFunction(column);
  }

  default List<ISqlPart> singleValueFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.singleValueFunction(column, this::ifExpression);
  }

  default List<ISqlPart> varPopFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.varPopFunction(column);
  }

  default List<ISqlPart> generateArrayAgg(
      final SqlPartPlaceholder indexColumn,
      final SqlPartPlaceholder valueColumn,
      @Nullable final ContentType resultVectorType)
      throws FeatureNotSupportedBySqlDialectException {
    throw new FeatureNotSupportedBySqlDialectException(
        "This dialect does not support multi-rows vectors");
  }

  // ---------------------------------------------------------------- types

  default String nullKeyword() {
    return "null";
  }

  default String trueKeyword() {
    return "TRUE";
  }

  default String falseKeyword() {
    return "FALSE";
  }

  default String stringType() {
    return "String";
  }

  default String integerType() {
    return "Int";
  }

  default String longType() {
    return "BigInt";
  }

  default String floatType() {
    return "Float";
  }

  default String doubleType() {
    return "Double";
  }

  default String booleanType() {
    return "Boolean";
  }

  default String localDateType() throws TypeNotSupportedBySqlDialectException {
    return "Date";
  }

  default String instantType() throws TypeNotSupportedBySqlDialectException {
    return "Datetime";
  }

  default String localDateTimeType() throws TypeNotSupportedBySqlDialectException {
    return "Datetime";
  }

  default String zonedDateTimeType() throws TypeNotSupportedBySqlDialectException {
    return "DatetimeOffset";
  }

  default String localTimeType() throws TypeNotSupportedBySqlDialectException {
    return "Time";
  }

  default String addNullabilityToType(final String rawType, final boolean isNullable) {
    return DefaultSqlDialectImplementation.addNullabilityToType(rawType, isNullable);
  }

  default String arrayType(final String internalType, final boolean isNullable) {
    return DefaultSqlDialectImplementation.arrayType(isNullable);
  }

  default boolean supportsMultiRowsVectors() {
    return true;
  }

  default boolean accurateFieldNullabilityInQueryResult() {
    return true;
  }

  default boolean canSerializeCollectionParameter() {
    return false;
  }

  default String serializeLiteral(@Nullable final Object literal) {
    return DefaultSqlDialectImplementation.serializeLiteral(
        literal,
        this::nullKeyword,
        this::trueKeyword,
        this::falseKeyword,
        this::literalArrayDelimiter,
        this::literalArrayStart,
        this::literalArrayEnd,
        this::literalQuote);
  }

  default String literalQuote() {
    return "'";
  }

  default String literalArrayDelimiter() {
    return ",";
  }

  default String literalArrayStart() {
    return "[";
  }

  default String literalArrayEnd() {
    return "]";
  }

  // ---------------------------------------------------------------- tables

  default String createTableQuery(
      final SqlTableId tableId, final List<IPair<String, String>> schema) {
    return DefaultSqlDialectImplementation.createTableQuery(
        fullyQualifiedTableName(tableId), schema, this::quoteIdentifier);
  }

  default String cloneTableQuery(final SqlTableId sourceTableId, final SqlTableId destTableId) {
    return DefaultSqlDialectImplementation.cloneTableQuery(
        fullyQualifiedTableName(sourceTableId), fullyQualifiedTableName(destTableId));
  }

  default String safeDropTableQuery(final SqlTableId tableId) {
    return DefaultSqlDialectImplementation.safeDropTableQuery(fullyQualifiedTableName(tableId));
  }

  default String insertSelectQueryInto(final SqlTableId insertTableId, final String selectClause) {
    return DefaultSqlDialectImplementation.insertSelectQueryInto(
        fullyQualifiedTableName(insertTableId), selectClause);
  }

  default String insertSingleRowInto(final SqlTableId tableId, final List<Object> expressionList) {
    return DefaultSqlDialectImplementation.insertSingleRowInto(
        fullyQualifiedTableName(tableId), expressionList, this::serializeLiteral);
  }

  default String insertMultipleRowsInto(final SqlTableId tableId, final List<List<Object>> rows) {
    return DefaultSqlDialectImplementation.insertMultipleRowsInto(
        fullyQualifiedTableName(tableId), rows, this::serializeLiteral);
  }

  default String deleteRowsWhere(final SqlTableId tableId, final String condition) {
    return DefaultSqlDialectImplementation.deleteRowsWhere(
        fullyQualifiedTableName(tableId), condition);
  }

  default String updateStatement() {
    return "UPDATE ";
  }

  default String updateStatementFieldSectionDelimiter() {
    return "SET ";
  }

  default String updateRowsWhere(
      final SqlTableId tableId, final String updates, final String where) {
    return DefaultSqlDialectImplementation.updateRowsWhere(
        fullyQualifiedTableName(tableId),
        updates,
        where,
        updateStatement(),
        updateStatementFieldSectionDelimiter());
  }

  default boolean caseSensitiveIdentifier() {
    return true;
  }

  @Nullable
  default String makeIdentifierCaseSensitive() {
    return null;
  }

  default String identifierQuote() {
    return "\"";
  }

  default String tableAndFieldSeparator() {
    return ".";
  }

  default String tableNameWithTimestampAndAlias(
      final String tableQueryExpression, final String aliasClause, final Instant time)
      throws FeatureNotSupportedBySqlDialectException {
    throw new FeatureNotSupportedBySqlDialectException(
        "This dialect does not support time-travel with timestamp versioning.");
  }

  default String tableNameWithVersionAndAlias(
      final String tableQueryExpression, final String aliasClause, final Integer version)
      throws FeatureNotSupportedBySqlDialectException {
    throw new FeatureNotSupportedBySqlDialectException(
        "This dialect does not support time-travel with version versioning.");
  }

  default String sanitizeIdentifier(final String identifier) {
    return DefaultSqlDialectImplementation.sanitizeIdentifier(identifier);
  }

  default String quoteIdentifier(final String identifier) {
    return DefaultSqlDialectImplementation.quoteIdentifier(identifier, identifierQuote());
  }

  default String quoteIdentifier(final String table, final String field) {
    return DefaultSqlDialectImplementation.quoteIdentifier(table, field, identifierQuote());
  }

  default String fullyQualifiedTableName(final SqlTableId tableId) {
    return DefaultSqlDialectImplementation.fullyQualifiedTableName(tableId, identifierQuote());
  }

  /** @return the quoted {@code catalog.schema} name (the catalog is optional) */
  default String fullyQualifiedSchemaName(@Nullable final String catalogName, final String schemaName) {
    return (catalogName == null ? "" : quoteIdentifier(catalogName) + tableAndFieldSeparator())
        + quoteIdentifier(schemaName);
  }

  default String identifierAsPattern(final String identifier) {
    return DefaultSqlDialectImplementation.identifierAsPattern(identifier);
  }
}
