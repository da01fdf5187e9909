package com.ixdaro.database.databricks.private_.query;

import com.ixdaro.database.sql.internal.query.FeatureNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.TypeNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.query.model.SqlPartString;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.languages.Dialect;
import com.selsaren.store.ExtendedContentType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Implementation of {@link ISqlDialect} for the Databricks databases.
 */
public class DatabricksSqlDialect implements ISqlDialect {

	private final boolean withVectorUdaf;
	private static final SqlFormatter.Formatter SQL_FORMATTER = SqlFormatter.of(Dialect.SparkSql);

	/**
	 * String literals are quoted with double quotes, while identifiers use backticks.
	 */
	private static final String LITERAL_QUOTE = "\"";

	private static final String IDENTIFIER_QUOTE = "`";

	// building ARRAY_AGG query for sorting into an array
	// first collect pairs (index, value) in an array (no provided order)
	// convert array to structs
	// then sort the array with the struct order: index takes precedence over value
	// then convert back to values
	// finally get rid of null values to reduce the width
	private static final String ARRAY_AGG_PREFIX = "filter(transform(sort_array(zip_with(ARRAY_AGG(";
	private static final String ARRAY_AGG_MID = "), ARRAY_AGG(";
	/**
	 * zip_with pairs the two ARRAY_AGG results by position, so both aggregations must emit rows in
	 * the same order. For example, index [2,0,1] and value [c,a,b] become pairs sorted to [a,b,c].
	 * Null values are filtered out, so the result can be shorter than the index range.
	 */
	private static final String ARRAY_AGG_SUFFIX = " ), (ind, value) -> (ind, value))), obj -> obj['value']), obj -> obj IS NOT NULL)";

	private static final String VECTOR_ERROR_MESSAGE = "Aggregation on vectors are not supported on Databricks SQL Warehouses";

	/**
	 * Static list of Databricks wildcards
	 * see <a href="https://docs.databricks.com/en/sql/language-manual/functions/like.html">the LIKE predicate documentation</a>
	 */
	private static final List<String> DATABRICKS_LIKE_WILDCARD_CHARACTERS = List.of(
			"%",  // matches zero or more characters
			"_",  // match exactly one character
			"[",  // start the definition of a range
			"]",  // end the definition of a range
			"^",  // negate the range definition
			"'",  // escape, must be used to escape __wildcards used inside a literal__
			"\"" // escape, must be used to escape __wildcards used inside a literal__
	);

	@Override
	public SqlFormatter.Formatter sqlFormatter() {
		return SQL_FORMATTER;
	}

	@Override
	public List<String> getLikeWildcardCharacters() {
		return DATABRICKS_LIKE_WILDCARD_CHARACTERS;
	}

	@Override
	public List<ISqlPart> sumNativeArrayFunction(SqlPartPlaceholder column) {
		// The vector UDAFs are only referenced when the dialect was built with hasVectorAggregate.
		// Without them, plain vector aggregations throw.
		if (withVectorUdaf) {
			return List.of(new SqlPartString(SUM_FOR_EACH_FUNCTION), column,
					new SqlPartString(")"));
		} else {
			throw new FeatureNotSupportedBySqlDialectException(VECTOR_ERROR_MESSAGE);
		}
	}

	@Override
	public List<ISqlPart> sumProductWithNativeArrayFunction(
			SqlPartPlaceholder arrayColumn,
			List<SqlPartPlaceholder> scalarColumns) {
		if (withVectorUdaf) {
			List<ISqlPart> result = new ArrayList<>();
			result.add(new SqlPartString(SUM_PRODUCT_VECTOR_FUNCTION));

			result.add(arrayColumn);
			// Every scalar column is preceded by a comma, giving for example sumProductVector(arr,
			// s1, s2).
			scalarColumns.forEach(p -> {
				result.add(new SqlPartString(", "));
				result.add(p);
			});

			result.add(new SqlPartString(")"));
			return result;
		} else {
			// Unlike the other vector functions, sum-product falls back to the generic
			// implementation instead of throwing.
			return ISqlDialect.super.sumProductWithNativeArrayFunction(arrayColumn, scalarColumns);
		}
	}

	@Override
	public List<ISqlPart> longNativeArrayFunction(SqlPartPlaceholder column) {
		if (withVectorUdaf) {
			return List.of(new SqlPartString(LONG_FOR_EACH_FUNCTION), column,
					new SqlPartString(")"));
		} else {
			throw new FeatureNotSupportedBySqlDialectException(
					"Aggregation on vectors are not supported on Databricks SQL Warehouses");
		}
	}

	@Override
	public List<ISqlPart> shortNativeArrayFunction(SqlPartPlaceholder column) {
		if (withVectorUdaf) {
			return List.of(new SqlPartString(SHORT_FOR_EACH_FUNCTION), column,
					new SqlPartString(")"));
		} else {
			throw new FeatureNotSupportedBySqlDialectException(
					"Aggregation on vectors are not supported on Databricks SQL Warehouses");
		}
	}

	@Override
	public List<ISqlPart> grossNativeArrayFunction(SqlPartPlaceholder column) {
		if (withVectorUdaf) {
			return List.of(new SqlPartString(GROSS_FOR_EACH_FUNCTION), column,
					new SqlPartString(")"));
		} else {
			throw new FeatureNotSupportedBySqlDialectException(
					"Aggregation on vectors are not supported on Databricks SQL Warehouses");
		}
	}

	private static final String SUM_FOR_EACH_FUNCTION = "sumVector(";

	private static final String SUM_PRODUCT_VECTOR_FUNCTION = "sumProductVector(";

	private static final String LONG_FOR_EACH_FUNCTION = "longVector(";

	private static final String SHORT_FOR_EACH_FUNCTION = "shortVector(";

	private static final String GROSS_FOR_EACH_FUNCTION = "grossVector(";

	/**
	 * Type names from <a href="https://docs.databricks.com/spark/latest/spark-sql/language-manual/sql-ref-datatypes.html">Databricks types</a>
	 */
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
	 * Used for ZonedDateTime and Instant, which are expected to be mapped as LOCAL_DATE_TIME_TYPE,
	 * but is not supported by the JDBC driver because it is displayed as TIMESTAMP_NTZ.
	 */
	public static final String ZONED_DATE_TIME_TYPE = "TIMESTAMP_NTZ";

	public static final String ARRAY_TYPE = "ARRAY";

	public static final String ARRAY_TYPE_LEFT_BRACKET = "<";

	public static final String ARRAY_TYPE_RIGHT_BRACKET = ">";

	public static final String STRUCT_TYPE = "STRUCT";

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

	@Override
	public String zonedDateTimeType() throws TypeNotSupportedBySqlDialectException {
		// Only the column type is rejected here. Zoned and Instant values are still bound as
		// formatted strings by DatabricksSqlFlavor.
		throw new TypeNotSupportedBySqlDialectException("Databricks does not support ZonedDateTime "
				+ "types:" + ZONED_DATE_TIME_TYPE + " is not supported by the JDBC driver");
	}

	@Override
	public String instantType() throws TypeNotSupportedBySqlDialectException {
		throw new TypeNotSupportedBySqlDialectException("Databricks does not support Instant types:"
				+ ZONED_DATE_TIME_TYPE + " is not supported by the JDBC driver");
	}

	@Override
	public String localTimeType() throws TypeNotSupportedBySqlDialectException {
		throw new TypeNotSupportedBySqlDialectException(
				"Databricks does not support LocalTime types");
	}

	@Override
	public String literalQuote() {
		return LITERAL_QUOTE;
	}

	@Override
	public String arrayType(String rawType, boolean nullable) {
		// For example, rawType "DOUBLE" gives "ARRAY<DOUBLE>" before nullability is applied.
		return addNullabilityToType(
				ARRAY_TYPE + ARRAY_TYPE_LEFT_BRACKET + rawType
						+ ARRAY_TYPE_RIGHT_BRACKET,
				nullable);
	}

	@Override
	public List<ISqlPart> generateArrayAgg(
			SqlPartPlaceholder indexColumn,
			SqlPartPlaceholder valueColumn,
			@Nullable ExtendedContentType resultVectorType) throws FeatureNotSupportedBySqlDialectException {
		// The expression is index then value, wrapped in prefix, mid and suffix. It does not
		// depend on resultVectorType or on the vector UDAF flag.
		return List.of(
				new SqlPartString(ARRAY_AGG_PREFIX),
				indexColumn,
				new SqlPartString(ARRAY_AGG_MID),
				valueColumn,
				new SqlPartString(ARRAY_AGG_SUFFIX)
		);
	}

	/**
	 * The alias clause is appended directly after the version, so it must carry its own leading
	 * space. For example, "t", " AS a", 5 gives "t VERSION AS OF 5 AS a".
	 */
	@Override
	public String tableNameWithVersionAndAlias(
			String tableQueryExpression,
			String aliasClause,
			Integer version)
			throws FeatureNotSupportedBySqlDialectException {
		// Databricks time travel syntax: query the table at a given version
		return tableQueryExpression + " VERSION AS OF " + version + aliasClause;
	}

	/**
	 * Transforms a full array type name into the type name of the subtype.
	 *
	 * @param arrayType "ARRAY&lt;SOMETYPE&gt;"
	 * @return "SOMETYPE"
	 */
	static String arraySubType(String arrayType) {
		// This strips the 6-character "ARRAY<" prefix and the trailing ">". For example,
		// "ARRAY<BIGINT>" gives "BIGINT" and "ARRAY<ARRAY<INT>>" gives "ARRAY<INT>". Input shorter
		// than 7 characters throws StringIndexOutOfBoundsException.
		return arrayType.substring(ARRAY_TYPE.length() + ARRAY_TYPE_LEFT_BRACKET.length(),
				arrayType.length() - ARRAY_TYPE_RIGHT_BRACKET.length());
	}

	@Override
	public String sanitizeIdentifier(String identifier) {
		// Identifiers are returned unchanged.
		return identifier;
	}

	@Override
	public String identifierQuote() {
		return IDENTIFIER_QUOTE;
	}

	/**
	 * Constructor.
	 *
	 * @param hasVectorAggregate indicates whether the vector aggregation UDAFs are available
	 */
	public DatabricksSqlDialect(boolean hasVectorAggregate) {
		this.withVectorUdaf = hasVectorAggregate;
	}
}
