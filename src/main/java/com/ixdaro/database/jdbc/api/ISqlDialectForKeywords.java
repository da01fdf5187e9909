package com.ixdaro.database.jdbc.api;

import com.ixdaro.database.sql.api.query.FeatureNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.api.query.SqlDialectValues;

/**
 * This API contains all Sql keywords used to write queries in different executable Sql languages.
 */
public interface ISqlDialectForKeywords {
  /**
   * Anonymous implementation with no overrides. SqlDialect uses it when no keywords are set.
   */
  ISqlDialectForKeywords DEFAULT_INSTANCE = new ISqlDialectForKeywords() {};

  /**
   * The Sql keyword to indicate the start of a select statement.
   *
   * @return the Sql keyword to indicate the start of a select statement.
   */
  default String selectKeyword() {
    // Trailing space only. Spacing differs between keywords, so callers rely on each keyword's
    // exact padding and overrides must keep it.
    return "SELECT ";
  }

  /**
   * The Sql keyword to indicate the start of the select part that should only contain distinct
   * values.
   *
   * @return The Sql keyword to indicate that only distinct values should be returned in a select
   *     Sql query statement.
   */
  default String distinctKeyword() {
    // No surrounding spaces. Whoever places it after selectKeyword must add the space before the
    // selected fields.
    return "DISTINCT";
  }

  /**
   * The Sql keyword to indicate the start of a sequence of queried tables or sub-queries.
   *
   * @return the Sql keyword to indicate the start of the sequence of queried tables or sub-queries.
   */
  default String fromKeyword() {
    return "FROM ";
  }

  /**
   * The Sql keyword to indicate the start of the conditional part of a select statement.
   *
   * @return The Sql keyword to be used to start queries conditions that were provided.
   */
  default String whereKeyword() {
    // Padded on both sides, unlike fromKeyword, which only has a trailing space.
    return " WHERE ";
  }

  /**
   * The Sql keyword to indicate the start of the aggregation part of a select statement.
   *
   * @return The Sql keyword to indicate that the current statements makes some aggregation
   */
  default String groupByKeyword() {
    // No padding at all, like havingKeyword and limitKeyword. Separators such as whiteSpace() must
    // be added by the caller.
    return "GROUP BY";
  }

  /**
   * The Sql keyword to indicate that the value somewhere else in the query should be contained in a
   * set of possible values. This is for instance used in the where part of a query.
   *
   * @return Sql keywords indicating a values that is in a list of possible others.
   */
  default String inKeyword() {
    // Padded on both sides so it can sit directly between an operand and the value group.
    return " IN ";
  }

  /**
   * The Sql keyword to indicate an "AND" sequence of comparisons
   *
   * @return the Sql keyword to indicate a join of conditions where each must be validated at once
   */
  default String andKeyword() {
    // Padded on both sides so conditions can be joined directly: "a" + " AND " + "b".
    return " AND ";
  }

  /**
   * The Sql keyword to indicate an "OR" sequence of comparisons
   *
   * @return the Sql keyword to indicate a join of conditions where any provided should be validated
   *     at once
   */
  default String orKeyword() {
    return " OR ";
  }

  /**
   * The Sql keyword to rename the result of a Sql expression.
   *
   * @return the Sql keyword to rename the result of a Sql expression.
   */
  default String asKeyword() {
    return " AS ";
  }

  /**
   * The Sql keyword to perform a cross join.
   *
   * @return The keyword representing a cross join tables join.
   */
  default String crossJoinKeyword() {
    // No padding, like the other join keywords. The caller supplies the surrounding spaces.
    return "CROSS JOIN";
  }

  /**
   * The Sql keyword to perform an inner join.
   *
   * @return The keyword representing an inner join tables join.
   */
  default String innerJoinKeyword() {
    return "INNER JOIN";
  }

  /**
   * A full outer join, which basically performs a full join on two tables.
   *
   * @return The keyword to insert in a Sql query to perform an outer join.
   */
  default String outerJoinKeyword() {
    return "FULL OUTER JOIN";
  }

  /**
   * A left outer join, commonly used when some information can be missed for some keys, yet it is
   * important to keep the main description the non-missing tuples of value.
   *
   * @return The keyword to insert in a Sql query to perform a left outer join.
   */
  default String leftOuterJoinKeyword() {
    return "LEFT OUTER JOIN";
  }

  /**
   * The list of equality condition between two tables that should be performed to later perform a
   * Sql inner join.
   *
   * @return Sql code keywords indicating that we are adding ON conditions for a join.
   */
  default String onKeyword() {
    return " ON ";
  }

  /**
   * Keyword to indicate negation operator.
   *
   * @return Negation in Sql query statement.
   */
  default String notKeyword() {
    // Trailing space only, so it is meant to prefix the negated expression.
    return "NOT ";
  }

  /**
   * The Sql keyword to indicate that insertion is done on a declared set of values.
   *
   * <p>This is used in statements such as
   *
   * <pre><code>
   * INSERT INTO Category (category_name, description)
   * VALUES ("Category_1", "First category description");
   * </code></pre>
   *
   * @return Sql keyword to indicate that insertion is done on a declared set of values.
   */
  default String valuesKeyword() {
    return " VALUES ";
  }

  /**
   * The Sql keyword to indicate several conditions on the values aggregated in groups during a SQL
   * query.
   *
   * @return the Sql keyword to indicate several conditions on the values aggregated in groups
   *     during a SQL query.
   */
  default String havingKeyword() {
    return "HAVING";
  }

  /**
   * The Sql keyword that limits the number of results returned by the query.
   *
   * <p>Usually placed right before the semicolon.
   *
   * @return the Sql keyword that limit the number of results returned by the query.
   */
  default String limitKeyword() {
    return "LIMIT";
  }

  /**
   * The Sql language has several keyword that need to be separated by words, and provided on a
   * single indexed line.
   *
   * @return Depending on the Sql dialect, the white space or white spaces that should separate two
   *     Sql keyword on the same line.
   */
  default String whiteSpace() {
    return " ";
  }

  /**
   * The wild card used to select all fields.
   *
   * @return The wild card that should be replaced by a list of some fields when creating a Sql
   *     query statement.
   */
  default String wildcard() {
    return "*";
  }

  /**
   * The Sql language has several keywords to separate arguments of projections/table lists.
   *
   * @return Depending on the Sql dialect, the comma or comma-like keyword that separates all the
   *     elements of a Sql code list.
   */
  default String argumentSeparator() {
    // A comma followed by one space: joining "a" and "b" gives "a, b".
    return ", ";
  }

  /**
   * The Sql language has several keywords to start argument groups, such as vector values, or
   * apriori function results.
   *
   * @return Depending on the Sql dialect, a keyword that indicates the start of a set of
   *     Sql-related query parts.
   */
  default String startGroupSeparator() {
    return "(";
  }

  /**
   * The Sql language has several keywords to end argument groups, such as vector values, or
   * apriori function results.
   *
   * @return Depending on the Sql dialect, a keyword that indicates the end of a set of Sql-related
   *     query parts.
   */
  default String endGroupSeparator() {
    return ")";
  }

  /**
   * The Sql language has several keywords to state the end of a statement, meaning that no other
   * part should be part of a statement.
   *
   * @return the keyword that indicates that a Sql query statement is over.
   */
  default String statementSeparator() {
    return ";";
  }

  /**
   * Whether to use positional or named parameters in prepared statements.
   *
   * @return {@link SqlDialectValues.LiteralParameterType#POSITIONAL}
   */
  default SqlDialectValues.LiteralParameterType literalParameterType() {
    // Pairs with positionalParameterName. A dialect that picks another parameter type must also
    // override namedParameterPrefix, which throws by default.
    return SqlDialectValues.LiteralParameterType.POSITIONAL;
  }

  /**
   * Position of the limit clause in a query.
   *
   * @return {@link SqlDialectValues.ResultLimitPosition#QUERY_END}
   * @see SqlDialectValues.ResultLimitPosition
   */
  default SqlDialectValues.ResultLimitPosition resultLimitPosition() {
    // Tells the query builder where to place limitKeyword. The default puts it at the end of the
    // query.
    return SqlDialectValues.ResultLimitPosition.QUERY_END;
  }

  /**
   * Returns default positional parameter name used in query.
   *
   * @return the placeholder of a positional parameter
   */
  default String positionalParameterName() {
    // Used once per positional parameter, so parameter values must be bound in the order the
    // placeholders appear.
    return "?";
  }

  /**
   * Returns default prefix for named parameters.
   *
   * @return the prefix of named parameters
   * @throws FeatureNotSupportedBySqlDialectException By default, as named parameters are not
   *     supported
   */
  default String namedParameterPrefix() {
    // Unchecked, since no throws clause is declared. It is reached only by dialects that do not
    // use positional parameters.
    throw new FeatureNotSupportedBySqlDialectException(
        "This dialect does not support named parameters");
  }
}
