/*
 * Translates the generic SQL building blocks of the query engine into Databricks (Spark SQL)
 * syntax: type names, quoting, identifier sanitizing, versioned table references and ordered array
 * aggregation. Array aggregations are built as lists of SQL string parts with the caller's column
 * placeholders spliced in between. When native array functions are enabled, sums are emitted as
 * vector_sum over a transform that casts each element to FLOAT, guarded by the configured
 * aggregation precision, and the result is cast back to the requested array type. When they are
 * disabled, every array override falls back to the ISqlDialect default.
 */
package com.ixdaro.database.databricks.private_.query;

import com.ixdaro.database.databricks.api.DatabricksDialectSettings;
import com.ixdaro.database.sql.api.query.FeatureNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.api.query.ISqlPart;
import com.ixdaro.database.sql.api.query.SqlPartPlaceholder;
import com.ixdaro.database.sql.api.query.SqlPartString;
import com.ixdaro.database.sql.api.query.TypeNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.languages.Dialect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * SqlDialect for Databricks.
 */
public class DatabricksSqlDialect implements ISqlDialect {

	/**
	 * Shared by all instances; formats generated SQL with the SparkSql rules.
	 */
	private static final SqlFormatter.Formatter SQL_FORMATTER = SqlFormatter.of(Dialect.SparkSql);

	private static final String LITERAL_QUOTE = "\"";
	/**
	 * Backticks quote identifiers, while double quotes delimit string literals.
	 */
	private static final String IDENTIFIER_QUOTE = "`";

	public static final String STRING_TYPE = "STRING";
	public static final String INT16_TYPE = "SMALL_INT";
	public static final String INT_TYPE = "INT";
	public static final String LONG_TYPE = "BIGINT";
	public static final String FLOAT_TYPE = "FLOAT";
	public static final String DOUBLE_TYPE = "DOUBLE";
	public static final String BOOLEAN_TYPE = "BOOLEAN";
	public static final String DECIMAL_TYPE = "DECIMAL";
	public static final String LOCAL_DATE_TYPE = "DATE";
	public static final String LOCAL_DATE_TIME_TYPE = "TIMESTAMP";
	/**
	 * Only used in messages and by DatabricksSqlFlavor to recognise TIMESTAMP_NTZ columns; no
	 * mapping method returns it.
	 */
	public static final String ZONED_DATE_TIME_TYPE = "TIMESTAMP_NTZ";

	public static final String ARRAY_TYPE = "ARRAY";
	public static final String ARRAY_TYPE_LEFT_BRACKET = "<";
	public static final String ARRAY_TYPE_RIGHT_BRACKET = ">";
	public static final String STRUCT_TYPE = "STRUCT";

	// Array aggregation preserving the order of the elements
	private static final String ARRAY_AGG_PREFIX =
			"filter(transform(sort_array(zip_with(ARRAY_AGG(";
	/**
	 * Pairs every index with its value, sorts the pairs by index, keeps only the values, then
	 * drops nulls.
	 */
	private static final String ARRAY_AGG_MID = "), ARRAY_AGG(";
	private static final String ARRAY_AGG_SUFFIX =
			" ), (ind, value) -> (ind, value))), obj -> obj['value']), obj -> obj IS NOT NULL)";

	private static final String VECTOR_SUM_FUNCTION = "vector_sum(";
	private static final String TRANSFORM_FUNCTION = "transform(";
	private static final String ELEMENT_VARIABLE = "x";
	private static final String LAMBDA_ARROW = " -> ";
	private static final String ABS_FUNCTION = "abs(";
	private static final String GREATEST_FUNCTION = "greatest(";
	private static final String LEAST_FUNCTION = "least(";
	private static final String ZERO_LITERAL = "0";

	/**
	 * Immutable and shared; besides the LIKE wildcards it also lists both quote characters.
	 */
	private static final List<String> DATABRICKS_LIKE_WILDCARD_CHARACTERS =
			List.of("%", "_", "[", "]", "^", "'", "\"");
	/**
	 * When false, every native array override below delegates to ISqlDialect's default
	 * implementation.
	 */
	private final boolean supportNativeArrayFunctions;
	/**
	 * Decides whether arrays that are not ARRAY<FLOAT> may be cast element by element to FLOAT
	 * before summing.
	 */
	private final DatabricksDialectSettings.ArrayAggregationPrecision arrayAggregationPrecision;

	public DatabricksSqlDialect(
			final DatabricksDialectSettings dialectSettings, final boolean supportNativeArrayFunctions) {
		this.supportNativeArrayFunctions = supportNativeArrayFunctions;
		this.arrayAggregationPrecision = dialectSettings.arrayAggregationPrecision();
	}

	/**
	 * Returns the {@link SqlFormatter.Formatter} in charge of formatting SQL.
	 *
	 * @return the SQL formatter
	 */
	@Override
	public SqlFormatter.Formatter sqlFormatter() {
		return SQL_FORMATTER;
	}

	@Override
	public List<String> getLikeWildcardCharacters() {
		return DATABRICKS_LIKE_WILDCARD_CHARACTERS;
	}

	@Override
	public String integerType() {
		return INT_TYPE;
	}

	@Override
	public String longType() {
		return LONG_TYPE;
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
	public String booleanType() {
		return BOOLEAN_TYPE;
	}

	@Override
	public String localDateType() throws TypeNotSupportedBySqlDialectException {
		return LOCAL_DATE_TYPE;
	}

	@Override
	public String localDateTimeType() throws TypeNotSupportedBySqlDialectException {
		return LOCAL_DATE_TIME_TYPE;
	}

	/**
	 * Always throws, so zoned date-times cannot be given a column type in this dialect.
	 */
	@Override
	public String zonedDateTimeType() throws TypeNotSupportedBySqlDialectException {
		throw new TypeNotSupportedBySqlDialectException(
				"Databricks does not support ZonedDateTime types:"
						+ ZONED_DATE_TIME_TYPE
						+ " is not supported by the JDBC driver");
	}

	@Override
	public String instantType() throws TypeNotSupportedBySqlDialectException {
		throw new TypeNotSupportedBySqlDialectException(
				"Databricks does not support Instant types:"
						+ ZONED_DATE_TIME_TYPE
						+ " is not supported by the JDBC driver");
	}

	@Override
	public String localTimeType() throws TypeNotSupportedBySqlDialectException {
		throw new TypeNotSupportedBySqlDialectException("Databricks does not support LocalTime types");
	}

	@Override
	public String literalQuote() {
		return LITERAL_QUOTE;
	}

	/**
	 * For example rawType INT gives ARRAY<INT>, which addNullabilityToType then marks according to
	 * nullable.
	 */
	@Override
	public String arrayType(final String rawType, final boolean nullable) {
		return addNullabilityToType(
				ARRAY_TYPE + ARRAY_TYPE_LEFT_BRACKET + rawType + ARRAY_TYPE_RIGHT_BRACKET, nullable);
	}

	@Override
	public List<ISqlPart> generateArrayAgg(
			final SqlPartPlaceholder indexColumn,
			final SqlPartPlaceholder valueColumn,
			final @Nullable ContentType resultVectorType)
			throws FeatureNotSupportedBySqlDialectException {
		// For index [2, 0, 1] and values [c, a, b], the sorted pairs are (0, a), (1, b), (2, c),
		// so the result is [a, b, c].
		return List.of(
				new SqlPartString(ARRAY_AGG_PREFIX),
				indexColumn,
				new SqlPartString(ARRAY_AGG_MID),
				valueColumn,
				new SqlPartString(ARRAY_AGG_SUFFIX));
	}

	// ====== Native array function overrides ======
	// Use vector_sum when native array functions are supported; vector_sum only accepts FLOAT
	// elements. Otherwise, fall back to ISqlDialect's default implementation.

	@Override
	public List<ISqlPart> sumNativeArrayFunction(
			final SqlPartPlaceholder column,
			final ContentType inputVectorType,
			final ContentType resultVectorType) {
		if (!this.supportNativeArrayFunctions) {
			return ISqlDialect.super.sumNativeArrayFunction(column, inputVectorType, resultVectorType);
		}
		// ARRAY<FLOAT> input is summed directly, with no transform and no precision check.
		if (inputVectorType == ContentType.FLOAT_ARRAY) {
			return castResultIfNeeded(
					List.of(new SqlPartString(VECTOR_SUM_FUNCTION), column, new SqlPartString(")")),
					resultVectorType);
		}
		// Other input types are summed through the plain element x cast to FLOAT, which requires
		// FLOAT precision.
		return vectorSumOfTransform(
				column, List.of(new SqlPartString(ELEMENT_VARIABLE)), inputVectorType, resultVectorType);
	}

	@Override
	public List<ISqlPart> grossNativeArrayFunction(
			final SqlPartPlaceholder column,
			final ContentType inputVectorType,
			final ContentType resultVectorType) {
		if (!this.supportNativeArrayFunctions) {
			return ISqlDialect.super.grossNativeArrayFunction(column, inputVectorType, resultVectorType);
		}
		// Each element becomes abs(x) before summing, so [1, -2] contributes [1, 2].
		return vectorSumOfTransform(
				column, elementFunction(ABS_FUNCTION), inputVectorType, resultVectorType);
	}

	@Override
	public List<ISqlPart> longNativeArrayFunction(
			final SqlPartPlaceholder column,
			final ContentType inputVectorType,
			final ContentType resultVectorType) {
		if (!this.supportNativeArrayFunctions) {
			return ISqlDialect.super.longNativeArrayFunction(column, inputVectorType, resultVectorType);
		}
		// greatest(x, 0) keeps only positive parts: [3, -2] contributes [3, 0].
		return vectorSumOfTransform(
				column, elementFunctionWithZero(GREATEST_FUNCTION), inputVectorType, resultVectorType);
	}

	@Override
	public List<ISqlPart> shortNativeArrayFunction(
			final SqlPartPlaceholder column,
			final ContentType inputVectorType,
			final ContentType resultVectorType) {
		if (!this.supportNativeArrayFunctions) {
			return ISqlDialect.super.shortNativeArrayFunction(column, inputVectorType, resultVectorType);
		}
		// least(x, 0) keeps only negative parts: [3, -2] contributes [0, -2].
		return vectorSumOfTransform(
				column, elementFunctionWithZero(LEAST_FUNCTION), inputVectorType, resultVectorType);
	}

	@Override
	public List<ISqlPart> sumProductWithNativeArrayFunction(
			final SqlPartPlaceholder arrayColumn,
			final List<SqlPartPlaceholder> scalarColumns,
			final ContentType inputVectorType,
			final ContentType resultVectorType) {
		if (!this.supportNativeArrayFunctions) {
			return ISqlDialect.super.sumProductWithNativeArrayFunction(
					arrayColumn, scalarColumns, inputVectorType, resultVectorType);
		}
		// Builds x * s1 * s2 for each scalar column in order; with no scalar columns it is just x,
		// which gives the same SQL as the transform path of sumNativeArrayFunction.
		final List<ISqlPart> element = new ArrayList<>();
		element.add(new SqlPartString(ELEMENT_VARIABLE));
		scalarColumns.forEach(
				scalarColumn -> {
					element.add(new SqlPartString(" * "));
					element.add(scalarColumn);
				});
		return vectorSumOfTransform(arrayColumn, element, inputVectorType, resultVectorType);
	}

	/**
	 * Gives, for example, abs(x), applied to each element inside transform.
	 */
	private static List<ISqlPart> elementFunction(final String function) {
		return List.of(new SqlPartString(function + ELEMENT_VARIABLE + ")"));
	}

	/**
	 * Gives, for example, greatest(x, 0).
	 */
	private static List<ISqlPart> elementFunctionWithZero(final String function) {
		return List.of(new SqlPartString(function + ELEMENT_VARIABLE + ", " + ZERO_LITERAL + ")"));
	}

	/**
	 * Emits vector_sum(transform(col, x -> CAST(<element> AS FLOAT))); for INTEGER_ARRAY input and
	 * result this ends up as CAST(vector_sum(transform(col, x -> CAST(x AS FLOAT))) AS
	 * ARRAY<INT>).
	 */
	private List<ISqlPart> vectorSumOfTransform(
			final SqlPartPlaceholder arrayColumn,
			final List<ISqlPart> element,
			final ContentType inputVectorType,
			final ContentType resultVectorType) {
		// Checked first, so no SQL is produced when the cast to FLOAT is not allowed.
		ensureCastToFloatIsAllowed(inputVectorType);
		final List<ISqlPart> parts = new ArrayList<>();
		parts.add(new SqlPartString(VECTOR_SUM_FUNCTION + TRANSFORM_FUNCTION));
		parts.add(arrayColumn);
		parts.add(
				new SqlPartString(
						", "
								+ ELEMENT_VARIABLE
								+ LAMBDA_ARROW
								+ "CAST("));
		parts.addAll(element);
		// repeat only applies to the closing parenthesis, giving " AS FLOAT)))", which closes
		// CAST, transform and vector_sum.
		parts.add(new SqlPartString(" AS " + FLOAT_TYPE + ")".repeat(3)));
		return castResultIfNeeded(parts, resultVectorType);
	}

	private void ensureCastToFloatIsAllowed(final ContentType inputVectorType) {
		// Passes when the input is already ARRAY<FLOAT> or the precision setting is FLOAT; any
		// other combination throws.
		if (inputVectorType != ContentType.FLOAT_ARRAY
				&& this.arrayAggregationPrecision
						!= DatabricksDialectSettings.ArrayAggregationPrecision.FLOAT) {
			throw new FeatureNotSupportedBySqlDialectException(
					"Databricks aggregates arrays with vector_sum, which only accepts "
							+ "ARRAY<FLOAT>. Aggregating an array of type "
							+ inputVectorType
							+ " therefore requires casting each of its elements to FLOAT first, "
							+ "which loses accuracy. Set the array aggregation precision to "
							+ DatabricksDialectSettings.ArrayAggregationPrecision.FLOAT
							+ " to perform the aggregation anyway, or expose the column as "
							+ ARRAY_TYPE
							+ ARRAY_TYPE_LEFT_BRACKET
							+ FLOAT_TYPE
							+ ARRAY_TYPE_RIGHT_BRACKET
							+ ", which is aggregated without any conversion.");
		}
	}

	/**
	 * Wraps a {@code vector_sum} call with a cast to the requested result element type when that
	 * type is not {@code FLOAT}, so that the feeder reads the expected result vector type back.
	 */
	private static List<ISqlPart> castResultIfNeeded(
			final List<ISqlPart> vectorSum, final ContentType resultVectorType) {
		// Throws for non-numeric result types, so even the direct ARRAY<FLOAT> path rejects, say,
		// a STRING_ARRAY result.
		final String elementType = arrayElementType(resultVectorType);
		// A FLOAT result needs no wrapping, since vector_sum already returns that element type.
		if (FLOAT_TYPE.equals(elementType)) {
			return vectorSum;
		}
		final List<ISqlPart> parts = new ArrayList<>();
		parts.add(new SqlPartString("CAST("));
		parts.addAll(vectorSum);
		parts.add(
				new SqlPartString(
						" AS "
								+ ARRAY_TYPE
								+ ARRAY_TYPE_LEFT_BRACKET
								+ elementType
								+ ARRAY_TYPE_RIGHT_BRACKET
								+ ")"));
		return parts;
	}

	/** Maps a result array {@link ContentType} to its Databricks array element type. */
	private static String arrayElementType(final ContentType arrayContentType) {
		// Only these four array types are accepted as aggregation results.
		return switch (arrayContentType) {
			case FLOAT_ARRAY -> FLOAT_TYPE;
			case DOUBLE_ARRAY -> DOUBLE_TYPE;
			case LONG_ARRAY -> LONG_TYPE;
			case INTEGER_ARRAY -> INT_TYPE;
			default ->
					throw new FeatureNotSupportedBySqlDialectException(
							"Databricks only supports aggregations on arrays of numbers,"
									+ " and not on arrays of "
									+ arrayContentType);
		};
	}

	@Override
	public String tableNameWithVersionAndAlias(
			final String tableQueryExpression, final String aliasClause, final Integer version)
			throws FeatureNotSupportedBySqlDialectException {
		// The alias clause is appended as is, so it must carry its own leading space: table `t`,
		// alias " AS a" and version 3 give `t` VERSION AS OF 3 AS a.
		return tableQueryExpression + " VERSION AS OF " + version + aliasClause;
	}

	/**
	 * Extracts the subtype from an array type name (e.g., {@code ARRAY<STRING>} returns
	 * {@code STRING}).
	 */
	static String arraySubType(final String arrayTypeName) {
		// Removes the six characters of ARRAY< and the final >: ARRAY<STRING>, 13 characters long,
		// becomes substring(6, 12), that is STRING. A nested ARRAY<ARRAY<INT>> yields ARRAY<INT>,
		// and a name shorter than seven characters throws StringIndexOutOfBoundsException.
		return arrayTypeName.substring(
				ARRAY_TYPE.length() + ARRAY_TYPE_LEFT_BRACKET.length(),
				arrayTypeName.length() - ARRAY_TYPE_RIGHT_BRACKET.length());
	}

	@Override
	public String sanitizeIdentifier(final String identifier) {
		return Sanitizer.sanitizeAlias(identifier);
	}

	@Override
	public String identifierQuote() {
		return IDENTIFIER_QUOTE;
	}

	/** Sanitizes column aliases by replacing problematic characters with safe substitutes. */
	private static class Sanitizer {

		/**
		 * Map.of iterates in no fixed order, but each replacement is made only of letters and
		 * underscores, none of which is a key, so the order does not change the result.
		 */
		private static final Map<String, String> SYMBOL_MAPPING =
				Map.of(
						" ",
						"__SPACE__",
						",",
						"__COMMA__",
						";",
						"__SEMICOLON__",
						"{",
						"__OPENING_BRACE__",
						"}",
						"__CLOSING_BRACE__",
						"(",
						"__OPENING_PAREN__",
						")",
						"__CLOSING_PAREN__",
						"=",
						"__EQUAL__");

		/**
		 * Replaces every occurrence of each mapped symbol: a b,c becomes a__SPACE__b__COMMA__c.
		 */
		private static String sanitizeAlias(final String alias) {
			String sanitizedAlias = alias;
			for (Map.Entry<String, String> entry : SYMBOL_MAPPING.entrySet()) {
				sanitizedAlias = sanitizedAlias.replace(entry.getKey(), entry.getValue());
			}
			return sanitizedAlias;
		}
	}
}
