/*
 * Supplies the BigQuery-specific pieces of SQL that a generic query builder assembles: type names
 * taken from StandardSQLTypeName, named parameters prefixed with "@", backtick-quoted identifiers,
 * and fragment lists for product aggregation, empty-array nulling, ordered array aggregation and
 * time-travel table references. The class is a stateless singleton reached through INSTANCE. Its
 * fragment methods return ISqlPart lists that mix fixed SqlPartString text with the caller's
 * placeholders, so the column expression is filled in later. Identifier sanitizing goes through a
 * fixed symbol-to-token table held by the nested Sanitizer class.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.sql.api.query.FeatureNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.api.query.ISqlPart;
import com.ixdaro.database.sql.api.query.SqlDialectValues;
import com.ixdaro.database.sql.api.query.SqlPartPlaceholder;
import com.ixdaro.database.sql.api.query.SqlPartString;
import com.ixdaro.database.sql.api.query.TypeNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.languages.Dialect;
import com.google.cloud.bigquery.StandardSQLTypeName;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class BigquerySqlDialect implements ISqlDialect {
    /**
     * Only shared instance, since the constructor is private and the class holds no per-instance
     * state.
     */
    public static final BigquerySqlDialect INSTANCE = new BigquerySqlDialect();

    private BigquerySqlDialect() {
    }

    private static final SqlFormatter.Formatter SQL_FORMATTER =
            SqlFormatter.of(Dialect.PlSql);

    private static final String IDENTIFIER_QUOTE = "`";

    /**
     * MULTIPLY_1 to MULTIPLY_4 build a product aggregate as sign * EXP(SUM(LOG(ABS(x)))). Any zero
     * gives 0, and NULLIF keeps zeros out of LOG. The sign comes from the count of negatives: for
     * 2 and -3 the negative sum is -1, MOD(-1, 2) = -1, so the sign is -1, and EXP(LOG 2 + LOG 3)
     * = 6 gives -6. With no negatives the inner SUM is NULL, the comparison is not true, and ELSE
     * 1 applies.
     */
    private static final String MULTIPLY_1 =
            "CASE WHEN SUM (CASE WHEN ";
    private static final String MULTIPLY_2 =
            " = 0 THEN 1 END) > 0 THEN 0 WHEN MOD(SUM (CASE WHEN ";
    private static final String MULTIPLY_3 =
            " < 0 THEN -1 END), 2) < 0 THEN -1 ELSE 1 END * EXP(SUM(LOG(ABS(NULLIF(";
    private static final String MULTIPLY_4 =
            ", 0)))))";

    private static final String ARRAY_LENGTH_FUNCTION = "ARRAY_LENGTH(";

    /**
     * Builds an array of the values ordered by the index column ascending, dropping nulls.
     */
    private static final String ARRAY_AGG_PREFIX = "ARRAY_AGG(";
    private static final String ARRAY_AGG_MID = " IGNORE NULLS ORDER BY ";
    private static final String ARRAY_AGG_SUFFIX = " ASC)";

    /**
     * Wrapped as "ARRAY" + "<" + raw type + ">", e.g. INT64 becomes ARRAY<INT64>.
     */
    private static final String ARRAY_TYPE = StandardSQLTypeName.ARRAY.name();
    private static final String ARRAY_TYPE_LEFT_BRACKET = "<";
    private static final String ARRAY_TYPE_RIGHT_BRACKET = ">";

    private static final String PARAMETER_NAME_PREFIX = "@";

    @Override
    public SqlFormatter.Formatter sqlFormatter() {
        return SQL_FORMATTER;
    }

    @Override
    public SqlDialectValues.LiteralParameterType literalParameterType() {
        // Named parameters are the only style offered, so callers must use namedParameterPrefix
        // rather than positionalParameterName, which throws.
        return SqlDialectValues.LiteralParameterType.NAMED;
    }

    @Override
    public String positionalParameterName() {
        throw new FeatureNotSupportedBySqlDialectException(
                "BigQuery does not support positional parameters");
    }

    @Override
    public String namedParameterPrefix() {
        return PARAMETER_NAME_PREFIX;
    }

    /*
        Data types
    */
    @Override
    public String integerType() {
        // Both integer and long map to INT64, and float and double both map to FLOAT64, so Java
        // width distinctions are not kept in SQL types.
        return StandardSQLTypeName.INT64.name();
    }

    @Override
    public String longType() {
        return StandardSQLTypeName.INT64.name();
    }

    @Override
    public String floatType() {
        return StandardSQLTypeName.FLOAT64.name();
    }

    @Override
    public String doubleType() {
        return StandardSQLTypeName.FLOAT64.name();
    }

    @Override
    public String booleanType() {
        return StandardSQLTypeName.BOOL.name();
    }

    @Override
    public String instantType() throws TypeNotSupportedBySqlDialectException {
        // Instant and zoned date-time both map to TIMESTAMP, so the zone is not part of the column
        // type.
        return StandardSQLTypeName.TIMESTAMP.name();
    }

    @Override
    public String zonedDateTimeType() throws TypeNotSupportedBySqlDialectException {
        return StandardSQLTypeName.TIMESTAMP.name();
    }

    @Override
    public String arrayType(final String rawType, final boolean nullable) {
        return addNullabilityToType(
                ARRAY_TYPE + ARRAY_TYPE_LEFT_BRACKET + rawType + ARRAY_TYPE_RIGHT_BRACKET, nullable);
    }
    /*
        Aggregations
    */

    @Override
    public List<ISqlPart> productFunction(SqlPartPlaceholder column) {
        // The column placeholder appears three times, so the caller's expression is repeated three
        // times in the generated SQL.
        return List.of(
                new SqlPartString(MULTIPLY_1),
                column,
                new SqlPartString(MULTIPLY_2),
                column,
                new SqlPartString(MULTIPLY_3),
                column,
                new SqlPartString(MULTIPLY_4));
    }

    @Override
    public List<ISqlPart> changeEmptyArrayToNull(final SqlPartPlaceholder inputArray) {
        // Forms the condition "ARRAY_LENGTH(<array>) = 0" from the dialect's own group separator
        // and equality operator.
        final List<ISqlPart> zeroLengthCondition =
                List.of(
                        new SqlPartString(ARRAY_LENGTH_FUNCTION),
                        inputArray,
                        new SqlPartString(
                                endGroupSeparator() + equalOperator() + "0"));
        // Yields NULL for a zero-length array and the array itself otherwise.
        return this.ifExpression(
                zeroLengthCondition,
                List.of(new SqlPartString(nullKeyword())),
                List.of(inputArray));
    }

    @Override
    public List<ISqlPart> generateArrayAgg(
            SqlPartPlaceholder indexColumn,
            SqlPartPlaceholder valueColumn,
            @Nullable ContentType resultVectorType)
            throws FeatureNotSupportedBySqlDialectException {
        // resultVectorType is not consulted. For values 5 and 7 with indices 1 and 0, the result
        // is [7, 5].
        return List.of(
                new SqlPartString(ARRAY_AGG_PREFIX),
                valueColumn,
                new SqlPartString(ARRAY_AGG_MID),
                indexColumn,
                new SqlPartString(ARRAY_AGG_SUFFIX));
    }

    /*
     Time travel
    */

    @Override
    public String tableNameWithTimestampAndAlias(
            String tableQueryExpression, final String aliasClause, Instant timestamp) throws FeatureNotSupportedBySqlDialectException {
        // The timestamp is added to the table expression.
        return tableQueryExpression
                + aliasClause
                + " FOR SYSTEM_TIME AS OF TIMESTAMP_MILLIS("
                + timestamp.toEpochMilli()
                + ") ";
    }

    /*
        Names handling
    */
    @Override
    public String sanitizeIdentifier(String identifier) {
        // Identifiers and aliases share the same symbol replacement. Quoting is a separate step in
        // quoteIdentifier.
        return sanitizeAlias(identifier);
    }

    @Override
    public String identifierQuote() {
        return IDENTIFIER_QUOTE;
    }

    @Override
    public String quoteIdentifier(String identifier) {
        // Wraps the name in backticks, e.g. my col becomes `my col`. The name is passed through
        // without sanitizing.
        return identifierQuote() + identifier + identifierQuote();
    }

    /**
     * HashMap iteration order is unspecified, but no replacement token contains a mapped symbol
     * (tokens use only letters and underscores), so the order does not change the result. For
     * example, "a.b" becomes "a__PERIOD__b".
     */
    private static String sanitizeAlias(final String alias) {
        String sanitizedAlias = alias;
        for (final Map.Entry<String, String> entry : Sanitizer.symbolMapping.entrySet()) {
            sanitizedAlias = sanitizedAlias.replace(entry.getKey(), entry.getValue());
        }
        return sanitizedAlias;
    }

    /**
     * The nested holder fills its map in a static initializer that runs on first use by
     * sanitizeAlias.
     */
    private static class Sanitizer {

        // Replacement mapping
        private static final Map<String, String> symbolMapping = new HashMap<>();

        static {
            symbolMapping.put("!", "__EXCLAMATION_MARK__");
            symbolMapping.put("\"", "__QUOTATION_MARK__");
            symbolMapping.put("$", "__DOLLAR__");
            symbolMapping.put("(", "__LEFT_PARENTHESIS__");
            symbolMapping.put(")", "__RIGHT_PARENTHESIS__");
            symbolMapping.put("*", "__ASTERISK__");
            symbolMapping.put(",", "__COMMA__");
            symbolMapping.put(".", "__PERIOD__");
            symbolMapping.put("/", "__SLASH__");
            symbolMapping.put(";", "__SEMICOLON__");
            symbolMapping.put("?", "__QUESTION_MARK__");
            symbolMapping.put("@", "__AT_SIGN__");
            symbolMapping.put("[", "__LEFT_SQUARE_BRACKET__");
            symbolMapping.put("\\", "__BACKSLASH__");
            symbolMapping.put("]", "__RIGHT_SQUARE_BRACKET__");
            symbolMapping.put("^", "__CIRCUMFLEX_ACCENT__");
            symbolMapping.put("`", "__GRAVE_ACCENT__");
            symbolMapping.put("{", "__LEFT_CURLY_BRACE__");
            symbolMapping.put("}", "__RIGHT_CURLY_BRACE__");
            symbolMapping.put("~", "__TILDE__");
        }
    }
}
