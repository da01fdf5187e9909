package com.ixdaro.database.jdbc.api;

import com.ixdaro.database.sql.api.query.ISqlPart;
import com.ixdaro.database.sql.api.query.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.query.DefaultSqlDialectImplementation;
import com.ixdaro.database.sql.internal.query.ISqlDialect;

import java.util.List;

import lombok.NonNull;

/**
 * Api to build Sql statements based on functions or arithmetic and logical operators mostly.
 */
public interface ISqlDialectForFunctions {
  /**
   * Anonymous implementation with no overrides. SqlDialect uses it when no functions dialect is
   * set.
   */
  ISqlDialectForFunctions DEFAULT_INSTANCE = new ISqlDialectForFunctions() {};

  /** equals operator. */
  default String equalOperator() {
    // Comparison operators carry spaces on both sides so they can sit directly between two
    // operands: "a" + " = " + "b" gives "a = b".
    return " = ";
  }

  /** Unequal operator. */
  default String unequalOperator() {
    return " <> ";
  }

  /** Greater than operator. */
  default String greaterThanOperator() {
    return " > ";
  }

  /** Greater than or equal operator. */
  default String greaterThanOrEqualOperator() {
    return " >= ";
  }

  /** Lower than operator. */
  default String lowerThanOperator() {
    return " < ";
  }

  /** Lower than or equal operator. */
  default String lowerThanOrEqualOperator() {
    return " <= ";
  }

  /** Like operator. */
  default String likeOperator() {
    // Spaced on both sides like the comparison operators, so a pattern from
    // buildLikePatternToContainOperand can follow it directly.
    return " LIKE ";
  }

  /**
   * Code snippet to express if condition.
   *
   * @return Sql code snippet representing an if condition expression.
   */
  default String ifFunction() {
    // The opening parenthesis is part of the token. ifExpression passes this string as is, so an
    // override has to keep the same shape.
    return "IF(";
  }

  /**
   * Code snippet to a nullIf function.
   *
   * @param column The first column in the expression.
   * @param expression The second expression.
   * @return Sql code snippet representing the nullIf function expression.
   */
  default List<ISqlPart> nullIfFunction(
      final SqlPartPlaceholder column, final SqlPartPlaceholder expression) {
    return DefaultSqlDialectImplementation.nullIfFunction(column, expression);
  }

  /**
   * Code snippet to uppercase a given expression.
   *
   * @return Sql code snippet representing the upper function.
   */
  default String upperFunction() {
    // Only the function name, with no parenthesis, unlike ifFunction.
    return "UPPER";
  }

  /**
   * Returns a cast expression enforcing the type of the given expression.
   *
   * @param expression Sql code snippet of the expression to cast.
   * @param type the Sql type to cast the expression to.
   * @return Sql code snippet of the cast expression.
   */
  default List<ISqlPart> castFunction(final SqlPartPlaceholder expression, final String type) {
    return DefaultSqlDialectImplementation.castFunction(expression, type);
  }

  /**
   * Null-safe comparison function.
   *
   * @param column1 First operand to compare.
   * @param column2 Second operand to compare.
   * @return boolean expression stating whether the first and second expressions matches, acting as
   *     if null were a regular value.
   */
  default List<ISqlPart> isNotDistinctFrom(
      final SqlPartPlaceholder column1, final SqlPartPlaceholder column2) {
    return DefaultSqlDialectImplementation.isNotDistinctFrom(column1, column2);
  }

  /**
   * Coalesce function.
   *
   * @param columns Columns to check for the coalesce. Might take multiple values.
   * @return Sql code snippet representing a coalesce query statement.
   */
  default List<ISqlPart> coalesceFunction(final SqlPartPlaceholder... columns) {
    return DefaultSqlDialectImplementation.coalesceFunction(columns);
  }

  /**
   * Function to compute the positive part of a column, i.e <code>MAX(column, 0)</code>.
   *
   * @param column The column to operate on.
   * @return Sql code snippet representing the positive part expression.
   */
  default List<ISqlPart> positivePartFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.positivePartFunction(column);
  }

  /**
   * Function to compute the negative part of a column, i.e <code>MIN(column, 0)</code>.
   *
   * @param column The column to operate on.
   * @return Sql code snippet representing the negative part expression.
   */
  default List<ISqlPart> negativePartFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.negativePartFunction(column);
  }

  /**
   * Function to compute the absolute value of a column.
   *
   * @param column The column to operate on.
   * @return Sql code snippet representing the absolute value operation.
   */
  default List<ISqlPart> absFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.absFunction(column);
  }

  /**
   * Creates a Sql snippet that will compute the square of all values of the given column.
   *
   * @param column The column to operate on.
   * @return Sql snippet that computes the square function.
   */
  default List<ISqlPart> squareFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.squareFunction(column);
  }

  /**
   * Creates a Sql snippet that will compute the logarithm of all values of the given column.
   *
   * @param column The column to operate on.
   * @return Sql code snippet representing the logarithmic expression.
   */
  default List<ISqlPart> logFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.logFunction(column);
  }

  /**
   * Tests whether a given field is null.
   *
   * @param field The field to check for null.
   * @return a boolean expression stating whether the field is indeed null.
   */
  default List<ISqlPart> isNull(final SqlPartPlaceholder field) {
    return DefaultSqlDialectImplementation.isNull(field);
  }

  /**
   * Tests whether a given field is not null.
   *
   * @param field The field to check for not null.
   * @return a boolean expression stating whether the field is indeed not null.
   */
  default List<ISqlPart> isNotNull(final SqlPartPlaceholder field) {
    return DefaultSqlDialectImplementation.isNotNull(field);
  }

  /**
   * Build an unambiguous pattern, that will return true when a given value matching the pattern is
   * given, using the {@link #likeOperator()}.
   *
   * @param operand the operand that should be contained in the expected result
   * @return a pattern enabling the {@link #likeOperator()} to resolve to a boolean value
   * @throws NullPointerException in case the operand is null
   */
  default String buildLikePatternToContainOperand(@NonNull final Object operand) {
    // Lombok's @NonNull throws NullPointerException on a null operand before anything is built.
    // The escape string is a single backslash, and the wildcards come from the overridable
    // getLikeWildcardCharacters.
    return DefaultSqlDialectImplementation.buildLikePatternToContainOperand(
        operand, getLikeWildcardCharacters(), "\\");
  }

  /**
   * Returns the wildcard characters of {@code LIKE} patterns.
   *
   * @return the list of wildcard characters used in {@code LIKE} statements.
   */
  default List<String> getLikeWildcardCharacters(){
    // Overriding this changes which characters buildLikePatternToContainOperand treats as
    // wildcards.
    return ISqlDialect.DEFAULT_WILDCARD_CHARACTERS;
  }

  /**
   * Creates an ifExpression
   *
   * @param condition The condition to check.
   * @param ifTrue The expression to apply if the condition is true.
   * @param ifFalse The expression to apply if the condition is false.
   * @return the conditional expression.
   */
  default List<ISqlPart> ifExpression(
      final List<ISqlPart> condition,
      final List<ISqlPart> ifTrue,
      final List<ISqlPart> ifFalse) {
    // Calls this.ifFunction(), so a dialect that overrides only ifFunction still gets a matching
    // conditional.
    return DefaultSqlDialectImplementation.ifExpression(
        this.ifFunction(), condition, ifTrue, ifFalse);
  }

  /**
   * Creates an empty array expression.
   *
   * @return a string representing the expression of an empty array
   */
  default String emptyArray() {
    // changeEmptyArrayToNull compares against this string, so the two must stay consistent when a
    // dialect overrides it.
    return "ARRAY()";
  }

  /**
   * Transform an empty array into a null value.
   *
   * @param inputArray array to transform
   * @return the transformed value
   */
  default List<ISqlPart> changeEmptyArrayToNull(SqlPartPlaceholder inputArray) {
    // The empty-array form is read through emptyArray(), never hard-coded, so an override applies
    // here too.
    return DefaultSqlDialectImplementation.changeEmptyArrayToNull(inputArray, emptyArray());
  }
}
