/*
 * Presents a dialect written in parts (keywords, functions, aggregations, types, tables) as a
 * single ISqlDialect. Every override shown fetches the matching part from the wrapped SqlDialect
 * and forwards its arguments unchanged. The methods that ISqlDialect itself adds are not
 * overridden: their defaults pass this adapter back in as the functions or types dialect, so, for
 * example, an insert goes to the tables part, which writes its values through the adapter and so
 * through the types part. Two overrides, generateArrayAgg and tableNameWithVersionAndAlias,
 * replace ISqlDialect defaults that always throw, leaving support to the parts.
 */
package com.ixdaro.database.sql.internal.query;

import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.ixdaro.database.jdbc.api.ISqlDialectForFunctions;
import com.ixdaro.database.jdbc.api.ISqlDialectForTypes;
import com.ixdaro.database.jdbc.api.SqlDialect;
import com.ixdaro.database.sql.api.query.ISqlPart;
import com.ixdaro.database.sql.api.query.SqlDialectValues;
import com.ixdaro.database.sql.api.query.SqlPartPlaceholder;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.core.api.util.IPair;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.List;

/**
 * The {@link ISqlDialect} of a dialect written in parts ({@link SqlDialect}): each method is
 * answered by the part that declares it; the methods that {@link ISqlDialect} adds keep its
 * defaults, which call back into this adapter (so the parts answer them too).
 */
public class SplitSqlDialectAdapter implements ISqlDialect {

  /**
   * The parts are fetched through the getters at every call and never kept here, so each answer
   * comes from whatever part the getter returns at that moment.
   */
  private final SqlDialect dialect;

  /**
   * There is no null check: a null dialect only shows up as a NullPointerException at the first
   * method call.
   */
  public SplitSqlDialectAdapter(final SqlDialect dialect) {
    this.dialect = dialect;
  }

  @Override
  @Nullable
  public SqlFormatter.Formatter sqlFormatter() {
    // Returns the split dialect's formatter, which may be null, instead of ISqlDialect's default,
    // which always returns null.
    return dialect.getSqlFormatter();
  }

  /**
   * Reached from ISqlDialect's one-argument productFunction, which passes this adapter as
   * functionsDialect; the aggregations part then builds the product from functions that the
   * adapter routes to the functions part, so the two parts combine through the adapter.
   */
  @Override
  public List<ISqlPart> productFunction(
      final SqlPartPlaceholder column, final ISqlDialectForFunctions functionsDialect) {
    return dialect.getAggregations().productFunction(column, functionsDialect);
  }

  /**
   * Same routing as productFunction: through the one-argument form, the functions used inside come
   * from dialect.getFunctions().
   */
  @Override
  public List<ISqlPart> singleValueFunction(
      final SqlPartPlaceholder column, final ISqlDialectForFunctions functionsDialect) {
    return dialect.getAggregations().singleValueFunction(column, functionsDialect);
  }

  /**
   * Through ISqlDialect's two-argument form, types is this adapter, so the tables part writes each
   * value with the literals of dialect.getTypes().
   */
  @Override
  public String insertSingleRowInto(
      final SqlTableId tableId, final List<Object> expressionList, final ISqlDialectForTypes types) {
    return dialect.getTables().insertSingleRowInto(tableId, expressionList, types);
  }

  /**
   * Same as insertSingleRowInto for a list of rows; through the two-argument default, the types
   * argument is this adapter.
   */
  @Override
  public String insertMultipleRowsInto(
      final SqlTableId tableId, final List<List<Object>> rows, final ISqlDialectForTypes types) {
    return dialect.getTables().insertMultipleRowsInto(tableId, rows, types);
  }

  /**
   * Keywords, separators and parameter settings from here to namedParameterPrefix all come
   * unchanged from the keywords part.
   */
  @Override
  public String selectKeyword() {
    return dialect.getKeywords().selectKeyword();
  }

  @Override
  public String distinctKeyword() {
    return dialect.getKeywords().distinctKeyword();
  }

  @Override
  public String fromKeyword() {
    return dialect.getKeywords().fromKeyword();
  }

  @Override
  public String whereKeyword() {
    return dialect.getKeywords().whereKeyword();
  }

  @Override
  public String groupByKeyword() {
    return dialect.getKeywords().groupByKeyword();
  }

  @Override
  public String inKeyword() {
    return dialect.getKeywords().inKeyword();
  }

  @Override
  public String andKeyword() {
    return dialect.getKeywords().andKeyword();
  }

  @Override
  public String orKeyword() {
    return dialect.getKeywords().orKeyword();
  }

  @Override
  public String asKeyword() {
    return dialect.getKeywords().asKeyword();
  }

  @Override
  public String crossJoinKeyword() {
    return dialect.getKeywords().crossJoinKeyword();
  }

  @Override
  public String innerJoinKeyword() {
    return dialect.getKeywords().innerJoinKeyword();
  }

  @Override
  public String outerJoinKeyword() {
    return dialect.getKeywords().outerJoinKeyword();
  }

  @Override
  public String leftOuterJoinKeyword() {
    return dialect.getKeywords().leftOuterJoinKeyword();
  }

  @Override
  public String onKeyword() {
    return dialect.getKeywords().onKeyword();
  }

  @Override
  public String notKeyword() {
    return dialect.getKeywords().notKeyword();
  }

  @Override
  public String valuesKeyword() {
    return dialect.getKeywords().valuesKeyword();
  }

  @Override
  public String havingKeyword() {
    return dialect.getKeywords().havingKeyword();
  }

  @Override
  public String limitKeyword() {
    return dialect.getKeywords().limitKeyword();
  }

  @Override
  public String whiteSpace() {
    return dialect.getKeywords().whiteSpace();
  }

  /**
   * The keywords part's wildcard; the LIKE wildcard characters are answered separately, by the
   * functions part, in getLikeWildcardCharacters.
   */
  @Override
  public String wildcard() {
    return dialect.getKeywords().wildcard();
  }

  @Override
  public String argumentSeparator() {
    return dialect.getKeywords().argumentSeparator();
  }

  /**
   * The group separators wrap the AND, OR, NOT and IN groups that SqlConditionCompiler writes.
   */
  @Override
  public String startGroupSeparator() {
    return dialect.getKeywords().startGroupSeparator();
  }

  @Override
  public String endGroupSeparator() {
    return dialect.getKeywords().endGroupSeparator();
  }

  @Override
  public String statementSeparator() {
    return dialect.getKeywords().statementSeparator();
  }

  /**
   * Enum settings of SqlDialectValues, returned as the keywords part decides them.
   */
  @Override
  public SqlDialectValues.LiteralParameterType literalParameterType() {
    return dialect.getKeywords().literalParameterType();
  }

  @Override
  public SqlDialectValues.ResultLimitPosition resultLimitPosition() {
    return dialect.getKeywords().resultLimitPosition();
  }

  @Override
  public String positionalParameterName() {
    return dialect.getKeywords().positionalParameterName();
  }

  /**
   * Used by ISqlDialect.appendNamedParameter, which writes this prefix followed directly by the
   * parameter name.
   */
  @Override
  public String namedParameterPrefix() {
    return dialect.getKeywords().namedParameterPrefix();
  }

  /**
   * Comparison operators and scalar functions from here to changeEmptyArrayToNull come from the
   * functions part; SqlConditionCompiler writes these operators between a column reference and a
   * parameter.
   */
  @Override
  public String equalOperator() {
    return dialect.getFunctions().equalOperator();
  }

  @Override
  public String unequalOperator() {
    return dialect.getFunctions().unequalOperator();
  }

  @Override
  public String greaterThanOperator() {
    return dialect.getFunctions().greaterThanOperator();
  }

  @Override
  public String greaterThanOrEqualOperator() {
    return dialect.getFunctions().greaterThanOrEqualOperator();
  }

  @Override
  public String lowerThanOperator() {
    return dialect.getFunctions().lowerThanOperator();
  }

  @Override
  public String lowerThanOrEqualOperator() {
    return dialect.getFunctions().lowerThanOrEqualOperator();
  }

  @Override
  public String likeOperator() {
    return dialect.getFunctions().likeOperator();
  }

  /**
   * Returns only the function name as a string, whereas ifExpression below returns the whole
   * expression as parts.
   */
  @Override
  public String ifFunction() {
    return dialect.getFunctions().ifFunction();
  }

  @Override
  public List<ISqlPart> nullIfFunction(final SqlPartPlaceholder column, final SqlPartPlaceholder expression) {
    return dialect.getFunctions().nullIfFunction(column, expression);
  }

  @Override
  public String upperFunction() {
    return dialect.getFunctions().upperFunction();
  }

  @Override
  public List<ISqlPart> castFunction(final SqlPartPlaceholder expression, final String type) {
    return dialect.getFunctions().castFunction(expression, type);
  }

  @Override
  public List<ISqlPart> isNotDistinctFrom(final SqlPartPlaceholder column1, final SqlPartPlaceholder column2) {
    return dialect.getFunctions().isNotDistinctFrom(column1, column2);
  }

  /**
   * The varargs arrive as an array and are passed on as that same array.
   */
  @Override
  public List<ISqlPart> coalesceFunction(final SqlPartPlaceholder... columns) {
    return dialect.getFunctions().coalesceFunction(columns);
  }

  @Override
  public List<ISqlPart> positivePartFunction(final SqlPartPlaceholder column) {
    return dialect.getFunctions().positivePartFunction(column);
  }

  @Override
  public List<ISqlPart> negativePartFunction(final SqlPartPlaceholder column) {
    return dialect.getFunctions().negativePartFunction(column);
  }

  @Override
  public List<ISqlPart> absFunction(final SqlPartPlaceholder column) {
    return dialect.getFunctions().absFunction(column);
  }

  @Override
  public List<ISqlPart> squareFunction(final SqlPartPlaceholder column) {
    return dialect.getFunctions().squareFunction(column);
  }

  @Override
  public List<ISqlPart> logFunction(final SqlPartPlaceholder column) {
    return dialect.getFunctions().logFunction(column);
  }

  @Override
  public List<ISqlPart> isNull(final SqlPartPlaceholder field) {
    return dialect.getFunctions().isNull(field);
  }

  @Override
  public List<ISqlPart> isNotNull(final SqlPartPlaceholder field) {
    return dialect.getFunctions().isNotNull(field);
  }

  /**
   * SqlConditionCompiler uses the returned pattern as the parameter of CONTAINS_IGNORE_CASE,
   * wrapped in the upper function on both sides of LIKE.
   */
  @Override
  public String buildLikePatternToContainOperand(final Object operand) {
    return dialect.getFunctions().buildLikePatternToContainOperand(operand);
  }

  /**
   * The LIKE wildcards as the functions part lists them; ISqlDialect.DEFAULT_WILDCARD_CHARACTERS
   * holds the standard percent and underscore.
   */
  @Override
  public List<String> getLikeWildcardCharacters() {
    return dialect.getFunctions().getLikeWildcardCharacters();
  }

  @Override
  public List<ISqlPart> ifExpression(final List<ISqlPart> condition, final List<ISqlPart> ifTrue, final List<ISqlPart> ifFalse) {
    return dialect.getFunctions().ifExpression(condition, ifTrue, ifFalse);
  }

  @Override
  public String emptyArray() {
    return dialect.getFunctions().emptyArray();
  }

  @Override
  public List<ISqlPart> changeEmptyArrayToNull(final SqlPartPlaceholder inputArray) {
    return dialect.getFunctions().changeEmptyArrayToNull(inputArray);
  }

  /**
   * Aggregation forms from here to generateArrayAgg come from the aggregations part.
   */
  @Override
  public List<ISqlPart> sumFunction(final SqlPartPlaceholder column) {
    return dialect.getAggregations().sumFunction(column);
  }

  /**
   * ISqlDialect's typed overload is not overridden here, so it drops its two ContentType arguments
   * and lands on this untyped form.
   */
  @Override
  public List<ISqlPart> sumNativeArrayFunction(final SqlPartPlaceholder column) {
    return dialect.getAggregations().sumNativeArrayFunction(column);
  }

  @Override
  public List<ISqlPart> sumProductFunction(final List<SqlPartPlaceholder> columnList) {
    return dialect.getAggregations().sumProductFunction(columnList);
  }

  /**
   * The typed sum-product overload of ISqlDialect also ends up here, without its vector types.
   */
  @Override
  public List<ISqlPart> sumProductWithNativeArrayFunction(final SqlPartPlaceholder arrayColumn, final List<SqlPartPlaceholder> scalarColumns) {
    return dialect.getAggregations().sumProductWithNativeArrayFunction(arrayColumn, scalarColumns);
  }

  /**
   * Reached as well from ISqlDialect's typed overload, which drops its vector types; the same
   * holds for the short and gross forms below.
   */
  @Override
  public List<ISqlPart> longNativeArrayFunction(final SqlPartPlaceholder longColumn) {
    return dialect.getAggregations().longNativeArrayFunction(longColumn);
  }

  @Override
  public List<ISqlPart> shortNativeArrayFunction(final SqlPartPlaceholder shortColumn) {
    return dialect.getAggregations().shortNativeArrayFunction(shortColumn);
  }

  @Override
  public List<ISqlPart> grossNativeArrayFunction(final SqlPartPlaceholder column) {
    return dialect.getAggregations().grossNativeArrayFunction(column);
  }

  @Override
  public List<ISqlPart> minFunction(final SqlPartPlaceholder column) {
    return dialect.getAggregations().minFunction(column);
  }

  @Override
  public List<ISqlPart> maxFunction(final SqlPartPlaceholder column) {
    return dialect.getAggregations().maxFunction(column);
  }

  @Override
  public List<ISqlPart> countRowsFunction() {
    return dialect.getAggregations().countRowsFunction();
  }

  @Override
  public List<ISqlPart> countFunction(final SqlPartPlaceholder column) {
    return dialect.getAggregations().countFunction(column);
  }

  /**
   * The support flag and the approximate count functions below are separate calls to the
   * aggregations part.
   */
  @Override
  public boolean supportsApproxCountDistinct() {
    return dialect.getAggregations().supportsApproxCountDistinct();
  }

  @Override
  public List<ISqlPart> approxCountDistinctFunction(final SqlPartPlaceholder column) {
    return dialect.getAggregations().approxCountDistinctFunction(column);
  }

  /**
   * The overload taking a list of columns, forwarded like the single-column form.
   */
  @Override
  public List<ISqlPart> approxCountDistinctFunction(final List<SqlPartPlaceholder> columnList) {
    return dialect.getAggregations().approxCountDistinctFunction(columnList);
  }

  @Override
  public List<ISqlPart> distinctValuesFunction(final SqlPartPlaceholder column) {
    return dialect.getAggregations().distinctValuesFunction(column);
  }

  @Override
  public List<ISqlPart> countDistinctValuesFunction(final SqlPartPlaceholder column) {
    return dialect.getAggregations().countDistinctValuesFunction(column);
  }

  @Override
  public List<ISqlPart> varPopFunction(final SqlPartPlaceholder column) {
    return dialect.getAggregations().varPopFunction(column);
  }

  /**
   * Overrides ISqlDialect's default, which always throws FeatureNotSupportedBySqlDialectException,
   * so whether array aggregation works depends only on the aggregations part.
   */
  @Override
  public List<ISqlPart> generateArrayAgg(final SqlPartPlaceholder indexColumn, final SqlPartPlaceholder valueColumn, @Nullable final ContentType resultVectorType) {
    return dialect.getAggregations().generateArrayAgg(indexColumn, valueColumn, resultVectorType);
  }

  /**
   * Null and boolean keywords, SQL type names and literal syntax from here to literalArrayEnd come
   * from the types part; the insert methods above reach these through the adapter as well.
   */
  @Override
  public String nullKeyword() {
    return dialect.getTypes().nullKeyword();
  }

  @Override
  public String trueKeyword() {
    return dialect.getTypes().trueKeyword();
  }

  @Override
  public String falseKeyword() {
    return dialect.getTypes().falseKeyword();
  }

  @Override
  public String stringType() {
    return dialect.getTypes().stringType();
  }

  @Override
  public String integerType() {
    return dialect.getTypes().integerType();
  }

  @Override
  public String longType() {
    return dialect.getTypes().longType();
  }

  @Override
  public String floatType() {
    return dialect.getTypes().floatType();
  }

  @Override
  public String doubleType() {
    return dialect.getTypes().doubleType();
  }

  @Override
  public String booleanType() {
    return dialect.getTypes().booleanType();
  }

  @Override
  public String localDateType() {
    return dialect.getTypes().localDateType();
  }

  @Override
  public String instantType() {
    return dialect.getTypes().instantType();
  }

  @Override
  public String localDateTimeType() {
    return dialect.getTypes().localDateTimeType();
  }

  @Override
  public String zonedDateTimeType() {
    return dialect.getTypes().zonedDateTimeType();
  }

  @Override
  public String localTimeType() {
    return dialect.getTypes().localTimeType();
  }

  /**
   * The rawType and the flag go to the types part as they are; the adapter adds no nullability of
   * its own.
   */
  @Override
  public String addNullabilityToType(final String rawType, final boolean isNullable) {
    return dialect.getTypes().addNullabilityToType(rawType, isNullable);
  }

  @Override
  public String arrayType(final String internalType, final boolean isNullable) {
    return dialect.getTypes().arrayType(internalType, isNullable);
  }

  /**
   * This flag comes from the types part while generateArrayAgg comes from the aggregations part,
   * so the two answers come from different parts.
   */
  @Override
  public boolean supportsMultiRowsVectors() {
    return dialect.getTypes().supportsMultiRowsVectors();
  }

  @Override
  public boolean accurateFieldNullabilityInQueryResult() {
    return dialect.getTypes().accurateFieldNullabilityInQueryResult();
  }

  @Override
  public boolean canSerializeCollectionParameter() {
    return dialect.getTypes().canSerializeCollectionParameter();
  }

  /**
   * A null literal is passed on as it is; the types part decides how to write it.
   */
  @Override
  public String serializeLiteral(@Nullable final Object literal) {
    return dialect.getTypes().serializeLiteral(literal);
  }

  @Override
  public String literalQuote() {
    return dialect.getTypes().literalQuote();
  }

  @Override
  public String literalArrayDelimiter() {
    return dialect.getTypes().literalArrayDelimiter();
  }

  @Override
  public String literalArrayStart() {
    return dialect.getTypes().literalArrayStart();
  }

  @Override
  public String literalArrayEnd() {
    return dialect.getTypes().literalArrayEnd();
  }

  /**
   * Table statements and identifier handling from here to the end come from the tables part.
   */
  @Override
  public String createTableQuery(final SqlTableId tableId, final List<IPair<String, String>> schema) {
    return dialect.getTables().createTableQuery(tableId, schema);
  }

  @Override
  public String cloneTableQuery(final SqlTableId sourceTableId, final SqlTableId destTableId) {
    return dialect.getTables().cloneTableQuery(sourceTableId, destTableId);
  }

  @Override
  public String safeDropTableQuery(final SqlTableId tableId) {
    return dialect.getTables().safeDropTableQuery(tableId);
  }

  @Override
  public String insertSelectQueryInto(final SqlTableId insertTableId, final String selectClause) {
    return dialect.getTables().insertSelectQueryInto(insertTableId, selectClause);
  }

  @Override
  public String deleteRowsWhere(final SqlTableId tableId, final String condition) {
    return dialect.getTables().deleteRowsWhere(tableId, condition);
  }

  @Override
  public String updateStatement() {
    return dialect.getTables().updateStatement();
  }

  @Override
  public String updateStatementFieldSectionDelimiter() {
    return dialect.getTables().updateStatementFieldSectionDelimiter();
  }

  @Override
  public String updateRowsWhere(final SqlTableId tableId, final String updates, final String where) {
    return dialect.getTables().updateRowsWhere(tableId, updates, where);
  }

  /**
   * The case-sensitivity flag and the marker below are separate answers of the tables part.
   */
  @Override
  public boolean caseSensitiveIdentifier() {
    return dialect.getTables().caseSensitiveIdentifier();
  }

  @Override
  public String makeIdentifierCaseSensitive() {
    return dialect.getTables().makeIdentifierCaseSensitive();
  }

  @Override
  public String identifierQuote() {
    return dialect.getTables().identifierQuote();
  }

  /**
   * Also used by ISqlDialect.fullyQualifiedSchemaName and by SqlJoinCompiler to join a qualifier
   * to a quoted name.
   */
  @Override
  public String tableAndFieldSeparator() {
    return dialect.getTables().tableAndFieldSeparator();
  }

  /**
   * The timestamp form of time travel, which ISqlDialect does not override, so the tables part
   * answers it directly.
   */
  @Override
  public String tableNameWithTimestampAndAlias(final String tableQueryExpression, final String aliasClause, final Instant time) {
    return dialect.getTables().tableNameWithTimestampAndAlias(tableQueryExpression, aliasClause, time);
  }

  /**
   * Overrides ISqlDialect's default, which always throws, so version time travel is left to the
   * tables part.
   */
  @Override
  public String tableNameWithVersionAndAlias(final String tableQueryExpression, final String aliasClause, final Integer version) {
    return dialect.getTables().tableNameWithVersionAndAlias(tableQueryExpression, aliasClause, version);
  }

  @Override
  public String sanitizeIdentifier(final String identifier) {
    return dialect.getTables().sanitizeIdentifier(identifier);
  }

  /**
   * Used by fullyQualifiedSchemaName and by SqlJoinCompiler for both table aliases and column
   * names.
   */
  @Override
  public String quoteIdentifier(final String identifier) {
    return dialect.getTables().quoteIdentifier(identifier);
  }

  @Override
  public String quoteIdentifier(final String table, final String field) {
    // The two-argument overload takes the table and the field as separate strings, passed on
    // together.
    return dialect.getTables().quoteIdentifier(table, field);
  }

  @Override
  public String fullyQualifiedTableName(final SqlTableId tableId) {
    // Takes the whole SqlTableId; the schema-only name is built instead by
    // ISqlDialect.fullyQualifiedSchemaName.
    return dialect.getTables().fullyQualifiedTableName(tableId);
  }

  @Override
  public String identifierAsPattern(final String identifier) {
    // Forwarded unchanged, like every other identifier method of the tables part.
    return dialect.getTables().identifierAsPattern(identifier);
  }
}
