/*
 * Supplies the ClickHouse-specific SQL pieces that the generic dialect contract asks for:
 * keywords, column type names, named-parameter syntax, literal serialization, identifier quoting
 * and table DDL. Aggregation helpers return lists that interleave fixed SqlPartString text with
 * the caller's placeholders, so column expressions can be substituted later. The server version
 * given to the constructor decides once whether isNotDistinctFrom is emitted natively or emulated.
 * Temporal values are formatted in UTC with nanosecond precision and, as literals, wrapped in
 * toDate32 or toDateTime64 casts. The only instance state is the two final fields set at
 * construction.
 */
package com.ixdaro.database.clickhouse.private_.query;

import com.ixdaro.database.clickhouse.private_.TypeConversionUtils;
import com.ixdaro.database.sql.api.query.FeatureNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.api.query.ISqlPart;
import com.ixdaro.database.sql.api.query.SqlDialectValues;
import com.ixdaro.database.sql.api.query.SqlPartPlaceholder;
import com.ixdaro.database.sql.api.query.SqlPartString;
import com.ixdaro.database.sql.api.query.TypeNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.internal.util.StringUtil;
import com.ixdaro.tech.core.internal.version.SemanticVersion;
import com.clickhouse.data.ClickHouseDataType;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.languages.Dialect;

import jakarta.annotation.Nullable;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import lombok.Getter;

public class ClickhouseSqlDialect implements ISqlDialect {

    /**
     * Registers "->" as an operator on top of the PL/SQL formatting rules so that the lambda arrow
     * in arrayMap(x -> ...) is kept as one operator token when queries are pretty-printed.
     */
    private static final SqlFormatter.Formatter SQL_FORMATTER = SqlFormatter.of(Dialect.PlSql)
            .extend(cfg -> cfg.plusOperators(new String[]{"->"}));
    /**
     * ClickHouse supports the {@code isNotDistinctFrom} function from version 23.8.
     */
    private static final SemanticVersion VERSION_WITH_IS_NOT_DISTINCT_FROM = SemanticVersion.of(23, 8);

    /**
     * Nine fraction digits match the DateTime64(9) column type and the precision 9 passed to
     * toDateTime64, so half a second formats as ".500000000". The UTC zone lets an Instant, which
     * has no calendar fields of its own, be formatted.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS").withZone(ZoneId.of("UTC"));

    /**
     * Version of the ClickHouse server.
     */
    @Getter
    private final SemanticVersion serverVersion;

    /**
     * Computed once in the constructor and read only by isNotDistinctFrom.
     */
    private final boolean supportIsNotDistinctFromFunction;

    public ClickhouseSqlDialect(SemanticVersion serverVersion) {
        this.serverVersion = serverVersion;
        // The comparison uses >= 0, so version 23.8 itself qualifies, while 23.7 falls back to the
        // emulated form.
        this.supportIsNotDistinctFromFunction = serverVersion.compareTo(VERSION_WITH_IS_NOT_DISTINCT_FROM) >= 0;
    }

    private static final String ALTER_TABLE = "ALTER TABLE ";
    private static final String UPDATE = "UPDATE ";
    private static final String ENGINE_MERGE_TREE = "ENGINE = MergeTree()";
    private static final String ORDER_BY = "ORDER BY";
    public static final String SELECT = "SELECT";
    public static final String FROM = "FROM";

    private static final String IS_NOT_DISTINCT_FROM_FUNCTION = "isNotDistinctFrom(";
    private static final String IS_NULL_FUNCTION = "isNull(";
    /**
     * Opens an arrayMap lambda. The three variants below end with a comma, so the array column
     * follows as arrayMap's second argument and callers must close both arrayMap and the enclosing
     * function with "))".
     */
    private static final String ARRAY_MAP_FUNCTION = "arrayMap(x -> ";
    private static final String MAP_GREATEST_FUNCTION = ARRAY_MAP_FUNCTION + "GREATEST(x, 0),";
    private static final String MAP_LEAST_FUNCTION = ARRAY_MAP_FUNCTION + "LEAST(x, 0),";
    private static final String MAP_ABS_FUNCTION = ARRAY_MAP_FUNCTION + "ABS(x),";
    /**
     * {@code groupArray()} collects the values of all the input rows into an array.
     */
    private static final String GROUP_ARRAY_FUNCTION = "groupArray(";

    /**
     * uniqHLL12 is ClickHouse's HyperLogLog-based approximate distinct count.
     */
    private static final String APPROX_COUNT_DISTINCT_FUNCTION = "uniqHLL12(";
    /**
     * Collects each distinct value of the column once into an array.
     */
    private static final String DISTINCT_VALUES_FUNCTION = "groupArray(distinct ";
    /**
     * {@code sumForEach()} is an aggregation function that receives an array of values as a single value and, at each index of the array,
     * sums all the values of all the input rows.
     * <p>
     * Given that the input is an array, the output is an array.
     */
    private static final String SUM_FOR_EACH_FUNCTION = "sumForEach(";
    /**
     * Element-wise sum of the positive parts. For example, rows [3, -2] and [-1, 4] map to [3, 0]
     * and [0, 4], giving [3, 4]. SHORT keeps negative parts instead ([0, -2] and [-1, 0] give [-1,
     * -2]), and GROSS sums absolute values ([3, 2] and [1, 4] give [4, 6]).
     */
    private static final String LONG_FOR_EACH_FUNCTION = SUM_FOR_EACH_FUNCTION + MAP_GREATEST_FUNCTION;
    private static final String SHORT_FOR_EACH_FUNCTION = SUM_FOR_EACH_FUNCTION + MAP_LEAST_FUNCTION;
    private static final String GROSS_FOR_EACH_FUNCTION = SUM_FOR_EACH_FUNCTION + MAP_ABS_FUNCTION;
    private static final String VAR_POP_FUNCTION = "varPopStable(";
    /**
     * Combined with groupArray by productFunction to multiply all row values of a column.
     */
    private static final String ARRAY_PRODUCT_FUNCTION = "arrayProduct(";

    private static final String TO_DATE_TIME = "toDateTime64(";
    private static final String TO_DATE_FUNCTION = "toDate32(";

    // BEGIN CLICKHOUSE TYPES
    private static final String ARRAY_TYPE_WRAPPER = ClickHouseDataType.Array.name();
    private static final String NULLABLE_TYPE_WRAPPER = "Nullable";
    private static final String DATETIME64_KEYWORD = ClickHouseDataType.DateTime64.name();
    /**
     * For example, apply(9) yields "DateTime64(9)".
     */
    private static final IntFunction<String> DATETIME64_TYPE = i -> DATETIME64_KEYWORD + "(" + i + ")";
    // END CLICKHOUSE TYPES
    private static final String IDENTIFIER_QUOTE = "`";
    private static final String BACK_SLASH = "\\";
    /**
     * Characters reported to callers as special inside LIKE patterns for this dialect.
     */
    private static final List<String> CLICKHOUSE_LIKE_WILDCARD_CHARACTERS = List.of("%", "_", "[", "]", "^", "'", "\"");

    // BEGIN PARAMETRIZED SQL
    /**
     * Using the {@link SqlDialectValues.LiteralParameterType#NAMED} format allows to specify the types of the parameters easily.
     */
    private static final String PARAMETER_NAME_PREFIX = "{";
    /**
     * Combined with the prefix and suffix, this produces the ClickHouse server-side parameter form
     * {name:Type}.
     */
    private static final String PARAMETER_NAME_DELIMITER = ":";
    private static final String PARAMETER_NAME_SUFFIX = "}";

    @Override
    public SqlFormatter.Formatter sqlFormatter() {
        return SQL_FORMATTER;
    }

    @Override
    public String trueKeyword() {
        return "1";
    }

    @Override
    public String falseKeyword() {
        return "0";
    }

    @Override
    public SqlDialectValues.LiteralParameterType literalParameterType() {
        return SqlDialectValues.LiteralParameterType.NAMED;
    }

    @Override
    public String positionalParameterName() {
        // Only named parameters are produced, matching literalParameterType returning NAMED.
        throw new FeatureNotSupportedBySqlDialectException(
                "ClickHouse does not support positional parameters");
    }

    @Override
    public String namedParameterPrefix() {
        // A bare prefix cannot carry the parameter's type, which ClickHouse requires inside the
        // braces, so parameters are written through appendNamedParameter instead.
        throw new FeatureNotSupportedBySqlDialectException(
                "This method should not be called for ClickHouse; it should use appendNamedParameter instead.");
    }

    @Override
    public void appendNamedParameter(
            StringBuilder sb,
            String parameterName,
            Object parameterValue) {
        // The type is inferred from the bound value. For example, name "p0" with a value inferred
        // as Int32 appends "{p0:Int32}".
        sb
                .append(PARAMETER_NAME_PREFIX)
                .append(parameterName)
                .append(PARAMETER_NAME_DELIMITER)
                .append(TypeConversionUtils.inferClickhouseType(parameterValue))
                .append(PARAMETER_NAME_SUFFIX);
    }

    @Override
    public boolean canSerializeCollectionParameter() {
        return true;
    }

    @Override
    public List<String> getLikeWildcardCharacters() {
        return CLICKHOUSE_LIKE_WILDCARD_CHARACTERS;
    }

    @Override
    public List<ISqlPart> isNotDistinctFrom(SqlPartPlaceholder column1, SqlPartPlaceholder column2) {
        // Older servers have no isNotDistinctFrom function, so it is emulated with equality and null checks
        if (supportIsNotDistinctFromFunction) {
            // Native form: isNotDistinctFrom(column1, column2).
            return List.of(
                    new SqlPartString(IS_NOT_DISTINCT_FROM_FUNCTION),
                    column1,
                    new SqlPartString(argumentSeparator()),
                    column2,
                    new SqlPartString(endGroupSeparator()));
        } else {
            // Emulated as column1 = column2 OR (isNull(column1) AND isNull(column1) =
            // isNull(column2)). With both values null the second branch is true. With column1 null
            // and column2 = 5 the equality is NULL and 1 = 0 is false, so the pair does not match.
            return List.of(
                    column1,
                    new SqlPartString(equalOperator()),
                    column2,
                    new SqlPartString(orKeyword() + startGroupSeparator() + IS_NULL_FUNCTION),
                    column1,
                    new SqlPartString(
                            endGroupSeparator() + andKeyword() + IS_NULL_FUNCTION),
                    column1,
                    new SqlPartString(
                            endGroupSeparator() + equalOperator() + IS_NULL_FUNCTION),
                    column2,
                    new SqlPartString(endGroupSeparator() + endGroupSeparator()));
        }
    }

    @Override
    public List<ISqlPart> sumNativeArrayFunction(SqlPartPlaceholder column) {
        // sumForEach adds arrays index by index across all rows, returning an array.
        return List.of(new SqlPartString(SUM_FOR_EACH_FUNCTION), column, new SqlPartString(")"));
    }

    @Override
    public List<ISqlPart> sumProductWithNativeArrayFunction(SqlPartPlaceholder arrayColumn,
            List<SqlPartPlaceholder> scalarColumns) {
        // Shape of the query:
        // sumForEach(arrayMap(x -> (x * scalarColumn_0 * ... * scalarColumn_n), arrayColumn))
        final List<ISqlPart> result = new ArrayList<>();
        // "(x" opens the lambda body, and each scalar placeholder is appended as " * p". Two
        // scalars a and b give sumForEach(arrayMap(x -> (x * a * b), arr)). An empty scalar list
        // gives (x), i.e. a plain element-wise sum.
        result.add(new SqlPartString(SUM_FOR_EACH_FUNCTION + ARRAY_MAP_FUNCTION + "(x"));
        scalarColumns.forEach(p -> {
            result.add(new SqlPartString(" * "));
            result.add(p);
        });
        // Closes the lambda body and separates it from arrayMap's array argument.
        result.add(new SqlPartString("), "));
        result.add(arrayColumn);
        // Closes arrayMap and then sumForEach.
        result.add(new SqlPartString("))"));
        return result;
    }

    @Override
    public List<ISqlPart> longNativeArrayFunction(SqlPartPlaceholder column) {
        // "))" closes the arrayMap and sumForEach opened by the prefix constant.
        return List.of(new SqlPartString(LONG_FOR_EACH_FUNCTION), column, new SqlPartString("))"));
    }

    @Override
    public List<ISqlPart> shortNativeArrayFunction(SqlPartPlaceholder column) {
        return List.of(new SqlPartString(SHORT_FOR_EACH_FUNCTION), column, new SqlPartString("))"));
    }

    @Override
    public List<ISqlPart> grossNativeArrayFunction(SqlPartPlaceholder column) {
        return List.of(new SqlPartString(GROSS_FOR_EACH_FUNCTION), column, new SqlPartString("))"));
    }

    @Override
    public List<ISqlPart> approxCountDistinctFunction(List<SqlPartPlaceholder> columns) {
        final List<ISqlPart> result = new ArrayList<>();
        result.add(new SqlPartString(APPROX_COUNT_DISTINCT_FUNCTION));
        // Requires at least one column; an empty list throws IndexOutOfBoundsException here. The
        // columns [a, b] give uniqHLL12(a, b).
        result.add(columns.get(0));
        for (int i = 1; i < columns.size(); i++) {
            result.add(new SqlPartString(", "));
            result.add(columns.get(i));
        }
        result.add(new SqlPartString(")"));
        return result;
    }

    @Override
    public List<ISqlPart> distinctValuesFunction(SqlPartPlaceholder column) {
        return List.of(new SqlPartString(DISTINCT_VALUES_FUNCTION), column, new SqlPartString(")"));
    }

    @Override
    public List<ISqlPart> varPopFunction(SqlPartPlaceholder column) {
        return List.of(new SqlPartString(VAR_POP_FUNCTION), column, new SqlPartString(")"));
    }

    @Override
    public List<ISqlPart> productFunction(SqlPartPlaceholder column) {
        // Collects the column into an array per group, then multiplies its elements:
        // arrayProduct(groupArray(column)).
        return List.of(
                new SqlPartString(ARRAY_PRODUCT_FUNCTION + GROUP_ARRAY_FUNCTION),
                column,
                new SqlPartString("))"));
    }

    @Override
    public String integerType() {
        // Type names come from the ClickHouse client's enum constant names, e.g. "Int32".
        return ClickHouseDataType.Int32.name();
    }

    @Override
    public String longType() {
        return ClickHouseDataType.Int64.name();
    }

    @Override
    public String floatType() {
        return ClickHouseDataType.Float32.name();
    }

    @Override
    public String doubleType() {
        return ClickHouseDataType.Float64.name();
    }

    @Override
    public String booleanType() {
        return ClickHouseDataType.Bool.name();
    }

    @Override
    public String localDateType() throws TypeNotSupportedBySqlDialectException {
        // Date32 matches the toDate32 cast used when a LocalDate literal is serialized.
        return ClickHouseDataType.Date32.name();
    }

    @Override
    public String localDateTimeType() throws TypeNotSupportedBySqlDialectException {
        throw new TypeNotSupportedBySqlDialectException(
                "ClickHouse does not support local date time type.");
    }

    @Override
    public String zonedDateTimeType() throws TypeNotSupportedBySqlDialectException {
        throw new TypeNotSupportedBySqlDialectException(
                "ClickHouse supports ZonedDateTime, but assumes all data have the column data have "
                        + "the same one; you might want to use an instant.");
    }

    @Override
    public String localTimeType() throws TypeNotSupportedBySqlDialectException {
        throw new TypeNotSupportedBySqlDialectException(
                "ClickHouse does not support local time type.");
    }

    @Override
    public String instantType() throws TypeNotSupportedBySqlDialectException {
        // Nanosecond precision matches DATE_TIME_FORMATTER and the toDateTime64 cast.
        return DATETIME64_TYPE.apply(9);
    }

    @Override
    public String addNullabilityToType(String rawType, boolean nullable) {
        // Nullable columns wrap the raw type in Nullable plus the dialect's group separators;
        // non-nullable types are returned unchanged.
        return nullable
                ? NULLABLE_TYPE_WRAPPER + startGroupSeparator() + rawType + endGroupSeparator()
                : rawType;
    }

    @Override
    public String arrayType(String rawType, boolean nullable) {
        // The nullable flag does not affect the result; the element type is taken exactly as
        // rawType gives it.
        return ARRAY_TYPE_WRAPPER + startGroupSeparator() + rawType + endGroupSeparator();
    }

    @Override
    public String updateStatement() {
        // Updates use ClickHouse's mutation form "ALTER TABLE t UPDATE col = ...". This returns
        // the leading part, and updateStatementFieldSectionDelimiter returns the keyword placed
        // between the table and the assignments.
        return ALTER_TABLE;
    }

    @Override
    public String updateStatementFieldSectionDelimiter() {
        return UPDATE;
    }

    @Override
    public boolean supportsMultiRowsVectors() {
        return false;
    }

    @Override
    public String sanitizeIdentifier(String identifier) {
        // Returned unchanged; escaping happens in quoteIdentifier instead.
        return identifier;
    }

    @Override
    public String identifierQuote() {
        return IDENTIFIER_QUOTE;
    }

    @Override
    public String quoteIdentifier(String identifier) {
        // For example, a`b becomes `a``b` and a\b becomes `a\\b`.
        return identifierQuote() + escape(identifier) + identifierQuote();
    }

    /**
     * Escapes both backquotes and backslashes in an identifier.
     */
    private static String escape(String str) {
        // Each step doubles only its own character, so the two steps do not interfere. For
        // example, x`\ becomes x``\ and then x``\\.
        final String escapedQuote = StringUtil.escape(str, IDENTIFIER_QUOTE, IDENTIFIER_QUOTE);
        return StringUtil.escape(escapedQuote, BACK_SLASH, BACK_SLASH);
    }

    @Override
    public String serializeLiteral(@Nullable final Object literal) {
        // Temporal literals are explicitly cast to the matching ClickHouse type
        if (literal instanceof Temporal t) {
            return serializeAndCastTemporal(t);
        } else {
            // Non-temporal values, null included, use the shared default serialization.
            return ISqlDialect.super.serializeLiteral(literal);
        }
    }

    private static String serializeAndCastTemporal(Temporal temporal) {
        if (temporal instanceof LocalDate localDate) {
            // A LocalDate is written as toDate32('yyyy-MM-dd') text, matching the Date32 column
            // type.
            return TO_DATE_FUNCTION + '\'' + serializeLocalDate(localDate) + "')";
        } else {
            // Any other Temporal is formatted through the UTC formatter, so an Instant is rendered
            // as UTC wall-clock time. The cast therefore also names 'UTC' with precision 9.
            return TO_DATE_TIME + '\'' + serializeDateTime(temporal) + "', 9, 'UTC')";
        }
    }

    /**
     * Produces the same text as the literal path but without quotes or a cast.
     */
    static String serializeTemporal(Temporal temporal) {
        if (temporal instanceof LocalDate localDate) {
            return serializeLocalDate(localDate);
        } else {
            return serializeDateTime(temporal);
        }
    }

    private static String serializeLocalDate(LocalDate localDate) {
        return DateTimeFormatter.ISO_LOCAL_DATE.format(localDate);
    }

    private static String serializeDateTime(Temporal dateTime) {
        return DATE_TIME_FORMATTER.format(dateTime);
    }

    @Override
    public String createTableQuery(
            SqlTableId sqlTableId,
            List<IPair<String, String>> columnsAndTypes) {
        // MergeTree needs a sort key, so the first column is used as ORDER BY. columnsAndTypes
        // must be non-empty, or get(0) throws.
        return ISqlDialect.super.createTableQuery(sqlTableId, columnsAndTypes)
                + ENGINE_MERGE_TREE
                + ORDER_BY
                + whiteSpace()
                + quoteIdentifier(columnsAndTypes.get(0).getLeft());
    }

    @Override
    public String cloneTableQuery(SqlTableId sourceTableId, SqlTableId targetTableId) {
        // Builds two statements joined by statementSeparator(): CREATE TABLE target AS source
        // copies the structure, then an INSERT ... SELECT * copies every row.
        return "CREATE TABLE "
                + fullyQualifiedTableName(targetTableId)
                + asKeyword()
                + fullyQualifiedTableName(sourceTableId)
                + statementSeparator()
                + insertSelectQueryInto(
                        targetTableId,
                        selectKeyword()
                                + wildcard()
                                + whiteSpace()
                                + fromKeyword()
                                + fullyQualifiedTableName(sourceTableId));
    }
}
