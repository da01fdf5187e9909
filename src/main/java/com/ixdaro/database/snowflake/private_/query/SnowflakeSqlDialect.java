package com.ixdaro.database.snowflake.private_.query;

import com.ixdaro.database.snowflake.api.SnowflakeDialectSettings;
import com.ixdaro.database.sql.api.query.FeatureNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.api.query.ISqlPart;
import com.ixdaro.database.sql.api.query.SqlPartPlaceholder;
import com.ixdaro.database.sql.api.query.SqlPartString;
import com.ixdaro.database.sql.api.query.TypeNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.core.api.util.IPair;
import com.github.vertical_blank.sqlformatter.SqlFormatter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * SQL dialect part that specifies the SQL syntax for Snowflake.
 */
public class SnowflakeSqlDialect implements ISqlDialect {

  /** SQL formatter, generating Snowflake compliant queries. */
  private static final SqlFormatter.Formatter SQL_FORMATTER =
      SqlFormatter.standard().extend(cfg -> cfg.plusOperators(new String[] { "=>", "!=" }));

  /** The name of the native array sum UDAF to use instead of the default one. */
  private final @Nullable String sumNativeArrayUdafName;
  /** The name of the long native array sum UDAF to use instead of the default one. */
  private final @Nullable String longSumNativeArrayUdafName;
  /** The name of the short native array sum UDAF to use instead of the default one. */
  private final @Nullable String shortSumNativeArrayUdafName;
  /** The name of the gross native array sum UDAF to use instead of the default one. */
  private final @Nullable String grossSumNativeArrayUdafName;
  /** The name of the scalar product sum UDAF to use instead of the default one. */
  private final @Nullable String sumScalarProductNativeArrayUdafName;

  /**
   * Constructor.
   *
   * @param snowflakeDialectSettings the settings for this {@link SnowflakeSqlDialect}.
   */
  public SnowflakeSqlDialect(final SnowflakeDialectSettings snowflakeDialectSettings) {
    // Each name may be null, which makes the matching sum method fall back to the inherited SQL
    // instead of calling a UDAF.
    this.sumNativeArrayUdafName = snowflakeDialectSettings.sumNativeArrayUdafName();
    this.grossSumNativeArrayUdafName = snowflakeDialectSettings.grossSumNativeArrayUdafName();
    this.longSumNativeArrayUdafName = snowflakeDialectSettings.longSumNativeArrayUdafName();
    this.shortSumNativeArrayUdafName = snowflakeDialectSettings.shortSumNativeArrayUdafName();
    this.sumScalarProductNativeArrayUdafName =
        snowflakeDialectSettings.sumScalarProductNativeArrayUdafName();
  }

  /** {@inheritDoc} */
  public SqlFormatter.Formatter sqlFormatter() {
    return SQL_FORMATTER;
  }

  /** {@inheritDoc} */
  public String ifFunction() {
    return "IFF(";
  }

  /** {@inheritDoc} */
  public String stringType() {
    return "VARCHAR";
  }

  /** Snowflake NUMBER type, used for integers. */
  public String integerType() {
    // Integers and longs share the same NUMBER type.
    return NUMBER_TYPE;
  }

  /** Snowflake NUMBER type, used for longs. */
  public String longType() {
    return NUMBER_TYPE;
  }

  /** Snowflake DOUBLE type, used for floats. */
  public String floatType() {
    return DOUBLE_TYPE;
  }

  /** Snowflake DOUBLE type, used for doubles. */
  public String doubleType() {
    return DOUBLE_TYPE;
  }

  /**
   * LocalDateTime maps to TIMESTAMPNTZ, ZonedDateTime to TIMESTAMPTZ and Instant to TIMESTAMPLTZ.
   * SnowflakeSqlFlavor maps TIMESTAMPNTZ and TIMESTAMPLTZ columns back to the matching field types
   * when reading.
   */
  public String localDateTimeType() throws TypeNotSupportedBySqlDialectException {
    return TIMESTAMPNTZ_TYPE;
  }

  public String zonedDateTimeType() throws TypeNotSupportedBySqlDialectException {
    return TIMESTAMPTZ_TYPE;
  }

  public String instantType() throws TypeNotSupportedBySqlDialectException {
    return TIMESTAMPLTZ_TYPE;
  }

  /** A Snowflake function to create an empty array. */
  public String emptyArray() {
    return EMPTY_ARRAY;
  }

  public List<ISqlPart> generateArrayAgg(
      final SqlPartPlaceholder indexColumn,
      final SqlPartPlaceholder valueColumn,
      final ContentType resultVectorType
  ) throws FeatureNotSupportedBySqlDialectException {
    // The result vector type does not change the SQL produced here. Every vector type gets the
    // same ordered ARRAY_AGG.
    return classicArrayAgg(indexColumn, valueColumn);
  }

  /**
   * Builds an ARRAY_AGG expression ordered by the index column. Snowflake ignores null values
   * within ARRAY_AGG: if there are only null values, it returns an empty array (of size 0, not
   * null), and if there are partially null values, the null values are ignored during the
   * aggregation.
   *
   * @param indexColumn column(s) used for sorting values
   * @param valueColumn column(s) used for values to aggregate
   * @return an ARRAY_AGG(...) WITHIN GROUP (ORDER BY ... ASC) construct
   */
  private List<ISqlPart> classicArrayAgg(
      final SqlPartPlaceholder indexColumn,
      final SqlPartPlaceholder valueColumn
  ) {
    // This yields "ARRAY_AGG(<value>) WITHIN GROUP (ORDER BY <index> ASC)", so elements follow
    // ascending index order.
    return List.of(new SqlPartString(ARRAY_AGG_PREFIX), valueColumn,
        new SqlPartString(ARRAY_AGG_MID), indexColumn,
        new SqlPartString(ARRAY_AGG_SUFFIX)
    );
  }

  public String tableNameWithTimestampAndAlias(
      final String tableQueryExpression,
      final String aliasClause,
      final Instant timestamp
  ) throws FeatureNotSupportedBySqlDialectException {
    // Scale 3 tells TO_TIMESTAMP_NTZ that the number is in milliseconds. For example, an instant
    // 1.5 s after the epoch renders as "AT(TIMESTAMP => TO_TIMESTAMP_NTZ(1500,3)) " followed by
    // the alias clause. Precision below one millisecond is dropped.
    return tableQueryExpression
        + " AT(TIMESTAMP => TO_TIMESTAMP_NTZ("
        + timestamp.toEpochMilli()
        + ",3)) "
        + aliasClause;
  }

  @Override
  public List<ISqlPart> sumNativeArrayFunction(final SqlPartPlaceholder column) {
    // A configured name is emitted as-is, without quoting, as "<name>(<column>)".
    if (Objects.isNull(sumNativeArrayUdafName)) {
      return ISqlDialect.super.sumNativeArrayFunction(column);
    }
    return List.of(
        new SqlPartString(sumNativeArrayUdafName + "("),
        column,
        new SqlPartString(")")
    );
  }

  @Override
  public List<ISqlPart> sumProductWithNativeArrayFunction(
      final SqlPartPlaceholder arrayColumn,
      final List<SqlPartPlaceholder> scalarColumns
  ) {
    if (Objects.isNull(sumScalarProductNativeArrayUdafName)) {
      return ISqlDialect.super.sumProductWithNativeArrayFunction(arrayColumn, scalarColumns);
    }
    // Arguments are comma-separated after the array column. For example, two scalars give
    // "<name>(<array>, <s1>, <s2>)", and an empty scalar list gives "<name>(<array>)".
    final List<ISqlPart> result = new ArrayList<>();
    result.add(
        new SqlPartString(sumScalarProductNativeArrayUdafName + "(")
    );
    result.add(arrayColumn);
    scalarColumns.forEach(
        scalarColumn -> {
          result.add(new SqlPartString(", "));
          result.add(scalarColumn);
        }
    );
    result.add(new SqlPartString(")"));
    return result;
  }

  @Override
  public List<ISqlPart> longNativeArrayFunction(final SqlPartPlaceholder column) {
    if (Objects.isNull(longSumNativeArrayUdafName)) {
      return ISqlDialect.super.longNativeArrayFunction(column);
    }
    return List.of(
        new SqlPartString(longSumNativeArrayUdafName + "("),
        column,
        new SqlPartString(")")
    );
  }

  @Override
  public List<ISqlPart> shortNativeArrayFunction(final SqlPartPlaceholder column) {
    if (Objects.isNull(shortSumNativeArrayUdafName)) {
      return ISqlDialect.super.shortNativeArrayFunction(column);
    }
    return List.of(
        new SqlPartString(shortSumNativeArrayUdafName + "("),
        column,
        new SqlPartString(")")
    );
  }

  @Override
  public List<ISqlPart> grossNativeArrayFunction(final SqlPartPlaceholder column) {
    if (Objects.isNull(grossSumNativeArrayUdafName)) {
      return ISqlDialect.super.grossNativeArrayFunction(column);
    }
    return List.of(
        new SqlPartString(grossSumNativeArrayUdafName + "("),
        column,
        new SqlPartString(")")
    );
  }

  /**
   * Does the same as
   * {@link ISqlDialect#createTableQuery(SqlTableId sqlTableId, List columnsAndTypes)}, replacing
   * "CREATE TABLE" by "CREATE TRANSIENT TABLE" in order to create a transient table.
   *
   * @param sqlTableId the {@link SqlTableId} for the table to create
   * @param columnsAndTypes the list of (column name, field type) to be used for creating the table.
   *        The field type must be a valid column type in SQL.
   * @return the query to create the table, with the 'CREATE TRANSIENT TABLE' prefix
   */
  @Override
  public String createTableQuery(
      final SqlTableId sqlTableId,
      final List<IPair<String, String>> columnsAndTypes
  ) {
    // This only takes effect if the inherited query contains "CREATE TABLE " with exactly one
    // trailing space. Every such occurrence is replaced, not just the first one.
    return ISqlDialect.super.createTableQuery(sqlTableId, columnsAndTypes)
        .replace("CREATE TABLE ", CREATE_TABLE);
  }

  public String cloneTableQuery(final SqlTableId sourceTableId, final SqlTableId targetTableId) {
    // The clone is also created as a transient table. The target is named before CLONE and the
    // source after it.
    return CREATE_TABLE
        + fullyQualifiedTableName(targetTableId)
        + " CLONE "
        + fullyQualifiedTableName(sourceTableId);
  }

  /** Create transient table SQL clause. */
  private static final String CREATE_TABLE = "CREATE TRANSIENT TABLE ";

  /** Snowflake string type. */
  private static final String STRING_TYPE = "VARCHAR";

  /**
   * Snowflake number type, used for integers and longs.
   */
  public static final String NUMBER_TYPE = "NUMBER";

  /**
   * Snowflake double type.
   */
  private static final String DOUBLE_TYPE = "DOUBLE";

  /** Snowflake timestamp without time zone type. */
  public static final String TIMESTAMPNTZ_TYPE = "TIMESTAMPNTZ";

  /** Snowflake timestamp with local time zone type. */
  public static final String TIMESTAMPLTZ_TYPE = "TIMESTAMPLTZ";

  /** Snowflake timestamp with time zone type. */
  public static final String TIMESTAMPTZ_TYPE = "TIMESTAMPTZ";

  /** The start of the ARRAY_AGG Snowflake function. */
  private static final String ARRAY_AGG_PREFIX = "ARRAY_AGG(";

  /** The part between the expressions of ARRAY_AGG Snowflake function. */
  private static final String ARRAY_AGG_MID = ") WITHIN GROUP (ORDER BY ";

  /** The end of the ARRAY_AGG Snowflake function. */
  private static final String ARRAY_AGG_SUFFIX = " ASC)";

  /** An empty Snowflake array. */
  private static final String EMPTY_ARRAY = "ARRAY_CONSTRUCT()";

  /** The Snowflake Inline if. */
  private static final String IF_FUNCTION = "IFF(";
}
