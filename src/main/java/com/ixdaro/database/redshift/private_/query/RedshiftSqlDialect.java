/*
 * Supplies Redshift-specific SQL text and type names to the generic SQL layer, mostly as lists of
 * fixed string parts around column placeholders that callers fill in later. Functions Redshift
 * lacks are written another way: IF becomes CASE WHEN, exact array aggregation joins values with
 * LISTAGG and splits them back with SPLIT_TO_ARRAY, and null-safe equality is spelled out with IS
 * NULL tests. The shared INSTANCE also gives the connection pool the statement it runs on each new
 * connection, and gives the type matcher its array type name.
 */
package com.ixdaro.database.redshift.private_.query;

import com.ixdaro.database.sql.api.query.FeatureNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.api.query.ISqlPart;
import com.ixdaro.database.sql.api.query.SqlPartPlaceholder;
import com.ixdaro.database.sql.api.query.SqlPartString;
import com.ixdaro.database.sql.api.query.TypeNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.languages.Dialect;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** This class provide Redshift specific syntax (DDL, DML and functions) */
public class RedshiftSqlDialect implements ISqlDialect {

  public static final RedshiftSqlDialect INSTANCE = new RedshiftSqlDialect();

  private static final SqlFormatter.Formatter SQL_FORMATTER = SqlFormatter.of(Dialect.Redshift);
  private static final String SET = "SET ";

  private static final String ARRAY_AGG_PREFIX = "SPLIT_TO_ARRAY(LISTAGG(";
  private static final String ARRAY_AGG_MID = ", ',') WITHIN GROUP (ORDER BY ";
  private static final String ARRAY_AGG_SUFFIX = " ASC), ',')";
  private static final String APPROX_COUNT_DISTINCT_FUNCTION = "APPROXIMATE COUNT ( DISTINCT ";
  // The distinct values are joined and split again using this character as separator
  private static final String DISTINCT_VALUES_FUNCTION_PREFIX = "SPLIT_TO_ARRAY(LISTAGG(DISTINCT ";
  private static final String DISTINCT_VALUES_FUNCTION_SUFFIX = ", '\u00a4'), '\u00a4')";
  private static final String STRING_TYPE = "VARCHAR";
  private static final String INT_TYPE = "INTEGER";
  private static final String FLOAT_TYPE = "FLOAT4";
  private static final String DOUBLE_TYPE = "FLOAT8";
  private static final String LOCAL_DATE_TIME_TYPE = "TIMESTAMP";
  private static final String ZONED_DATE_TIME_TYPE = "TIMESTAMPTZ";
  /**
   * Package-visible so the type matcher in this package can pass it to its base matcher.
   */
  static final String ARRAY_TYPE = "SUPER";
  private static final String ENABLE_CASE_SENSITIVE_IDENTIFIER = "enable_case_sensitive_identifier";

  @Override
  public SqlFormatter.Formatter sqlFormatter() {
    return SQL_FORMATTER;
  }

  @Override
  public String ifFunction() {
    throw new FeatureNotSupportedBySqlDialectException("There is no IF function in Redshift");
  }

  @Override
  public List<ISqlPart> approxCountDistinctFunction(List<SqlPartPlaceholder> columns) {
    final List<ISqlPart> result = new ArrayList<>();

    result.add(new SqlPartString(APPROX_COUNT_DISTINCT_FUNCTION));
    // Expects at least one column, since getFirst throws on an empty list. One column c gives
    // "APPROXIMATE COUNT ( DISTINCT c)", and columns a and b give "APPROXIMATE COUNT ( DISTINCT
    // CONCAT(a, b))".
    if (columns.size() == 1) {
      result.add(columns.getFirst());
      result.add(new SqlPartString(")"));
    } else {
      result.add(new SqlPartString("CONCAT("));
      result.add(columns.getFirst());
      for (int i = 1; i < columns.size(); i++) {
        result.add(new SqlPartString(", "));
        result.add(columns.get(i));
      }
      result.add(new SqlPartString(")"));
      // Add a closing parenthesis
      result.add(new SqlPartString(")"));
    }

    return result;
  }

  @Override
  public List<ISqlPart> distinctValuesFunction(SqlPartPlaceholder column) {
    return List.of(
        new SqlPartString(DISTINCT_VALUES_FUNCTION_PREFIX),
        column,
        new SqlPartString(DISTINCT_VALUES_FUNCTION_SUFFIX));
  }

  @Override
  public List<ISqlPart> isNotDistinctFrom(SqlPartPlaceholder column1, SqlPartPlaceholder column2) {
    // Plain equality yields null when either side is null, so a grouped test that both sides are
    // null is added. The parts are column1, the equality, and column2, then the OR keyword opening
    // a group with the two null checks joined by AND. Two null columns therefore match, while one
    // null and one value do not.
    final List<ISqlPart> result = new ArrayList<>();

    result.add(column1);
    result.add(new SqlPartString(equalOperator()));
    result.add(column2);
    result.add(new SqlPartString(orKeyword() + startGroupSeparator()));
    result.addAll(isNull(column1));
    result.add(new SqlPartString(andKeyword()));
    result.addAll(isNull(column2));
    result.add(new SqlPartString(endGroupSeparator()));

    return result;
  }

  @Override
  public String stringType() {
    return STRING_TYPE;
  }

  @Override
  public boolean accurateFieldNullabilityInQueryResult() {
    return false;
  }

  @Override
  public boolean caseSensitiveIdentifier() {
    return false;
  }

  /**
   * Returned even though caseSensitiveIdentifier reports false; the connection pool runs this
   * statement on each new connection to set the session flag.
   */
  @Override
  public @Nullable String makeIdentifierCaseSensitive() {
    return SET
        + ENABLE_CASE_SENSITIVE_IDENTIFIER
        + " TO true;\n";
  }

  @Override
  public String integerType() {
    return INT_TYPE;
  }

  @Override
  public String floatType() {
    return FLOAT_TYPE;
  }

  @Override
  public String doubleType() {
    return DOUBLE_TYPE;
  }

  @Override
  public String localDateTimeType() throws TypeNotSupportedBySqlDialectException {
    return LOCAL_DATE_TIME_TYPE;
  }

  @Override
  public String zonedDateTimeType() throws TypeNotSupportedBySqlDialectException {
    return ZONED_DATE_TIME_TYPE;
  }

  @Override
  public String instantType() throws TypeNotSupportedBySqlDialectException {
    // Instants share the time-zone-aware timestamp type with zoned date-times.
    return ZONED_DATE_TIME_TYPE;
  }

  @Override
  public String arrayType(String rawType, boolean nullable) {
    // rawType is ignored, so arrays of any element type use the same SUPER column type, with only
    // nullability added.
    return addNullabilityToType(ARRAY_TYPE, nullable);
  }

  @Override
  public String cloneTableQuery(SqlTableId sourceTableId, SqlTableId targetTableId) {
    // Builds a create-table-as-select that copies every column and row of the source into a new
    // target table.
    return "CREATE TABLE "
        + fullyQualifiedTableName(targetTableId)
        + asKeyword()
        + selectKeyword()
        + " * "
        + fromKeyword()
        + fullyQualifiedTableName(sourceTableId);
  }

  @Override
  public List<ISqlPart> ifExpression(
      List<ISqlPart> condition, List<ISqlPart> trueBranch, List<ISqlPart> falseBranch) {
    List<ISqlPart> result = new ArrayList<>();
    // Redshift has no IF function, so a condition is written as CASE WHEN condition THEN true
    // branch ELSE false branch END.
    result.add(new SqlPartString("CASE WHEN "));
    result.addAll(condition);
    result.add(new SqlPartString(" THEN "));
    result.addAll(trueBranch);
    result.add(new SqlPartString(" ELSE "));
    result.addAll(falseBranch);
    result.add(new SqlPartString(" END"));

    return result;
  }

  @Override
  public List<ISqlPart> generateArrayAgg(
      SqlPartPlaceholder indexColumn,
      SqlPartPlaceholder valueColumn,
      @Nullable ContentType resultVectorType)
      throws FeatureNotSupportedBySqlDialectException {
    // Values are joined with commas in ascending index order and then split back into an array.
    // For example, rows (index 2, "x") and (index 1, "y") give the list string "y,x" and the array
    // "y", "x". resultVectorType is not used.
    return List.of(
        new SqlPartString(ARRAY_AGG_PREFIX),
        valueColumn,
        new SqlPartString(ARRAY_AGG_MID),
        indexColumn,
        new SqlPartString(ARRAY_AGG_SUFFIX));
  }
}
