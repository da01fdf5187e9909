/*
 * Supplies the Snowflake spelling of SQL for the generic query layer: column type names for Java
 * value types, SQL fragments, and DDL text. Fragments are returned as lists of ISqlPart, where
 * literal SqlPartString pieces are interleaved with the caller's placeholders, so column
 * expressions are filled in later. The ARRAY_AGG and array-sum builders read optional function
 * names captured from the settings at construction. When a name is null they fall back to the
 * standard form or to the ISqlDialect default. Table creation and cloning both produce transient
 * tables.
 */
package com.ixdaro.database.snowflake.private_.query;

import com.ixdaro.database.snowflake.api.SnowflakeDirectQuerySettings;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.query.FeatureNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.TypeNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.internal.query.model.ISqlPart;
import com.ixdaro.database.sql.internal.query.model.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.query.model.SqlPartString;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.selsaren.store.ExtendedContentType;
import com.quartetfs.fwk.IPair;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * {@link ISqlDialect} for Snowflake.
 * <p>
 * In Snowflake, this groups the SQL syntax which is specific to Snowflake.
 */
public class SnowflakeSqlDialect implements ISqlDialect {
	/**
	 * "=>" and "!=" are registered as operators so the shared formatter keeps them as single
	 * tokens; "=>" appears in the AT(TIMESTAMP => ...) clause built below.
	 */
	private static final SqlFormatter.Formatter SQL_FORMATTER = SqlFormatter
			.standard()
			.extend(cfg -> cfg.plusOperators("=>", "!="));

	/**
	 * The qualified name of the UDF implementing a custom ARRAY_AGG, or null if a standard ARRAY_AGG
	 * should be used.
	 */
	private final @Nullable String arrayAggFunctionName;
	/**
	 * Each UDAF name is used by the matching sum method; when it is null, that method returns the
	 * ISqlDialect default instead.
	 */
	private final @Nullable String sumNativeArrayUdafName;
	private final @Nullable String longSumNativeArrayUdafName;
	private final @Nullable String shortSumNativeArrayUdafName;
	private final @Nullable String grossSumNativeArrayUdafName;
	private final @Nullable String sumScalarProductNativeArrayUdafName;

	/**
	 * Used by both createTableQuery and cloneTableQuery, so every table this dialect creates is
	 * transient.
	 */
	private static final String CREATE_TABLE = "CREATE TRANSIENT TABLE ";

	private static final String STRING_TYPE = "VARCHAR";
	/**
	 * Integer and long both map to NUMBER, and float and double both map to DOUBLE; the timestamp
	 * names are public because SnowflakeTypeMatcher compares reported JDBC type names against
	 * them.
	 */
	public static final String NUMBER_TYPE = "NUMBER";
	private static final String DOUBLE_TYPE = "DOUBLE";
	public static final String TIMESTAMPNTZ_TYPE = "TIMESTAMPNTZ";
	public static final String TIMESTAMPLTZ_TYPE = "TIMESTAMPLTZ";
	public static final String TIMESTAMPTZ_TYPE = "TIMESTAMPTZ";

	/**
	 * Standard form: with value v and index i the parts read "ARRAY_AGG(v) WITHIN GROUP (ORDER BY
	 * i ASC)", so the array is ordered by the index.
	 */
	private static final String ARRAY_AGG_PREFIX = "ARRAY_AGG(";
	private static final String ARRAY_AGG_MID = ") WITHIN GROUP (ORDER BY ";
	private static final String ARRAY_AGG_SUFFIX = " ASC)";
	/**
	 * UDF form: with function f the parts read "f(ARRAY_AGG(ARRAY_CONSTRUCT(i<sep>v)))"; this
	 * string opens three parentheses, which the final ")))" closes.
	 */
	private static final String UDF_ARRAY_AGG_FUNCTION = "(ARRAY_AGG(ARRAY_CONSTRUCT(";
	private static final String EMPTY_ARRAY = "ARRAY_CONSTRUCT()";

	private static final String IF_FUNCTION = "IFF(";

	/**
	 * Creates a {@link SnowflakeSqlDialect} instance from query settings.
	 * <p>
	 * If the settings don't specify the name of the ARRAY_AGG wrapper UDF, that means that a standard
	 * ARRAY_AGG should be used.
	 *
	 * @param settings the query settings.
	 */
	public SnowflakeSqlDialect(SnowflakeDirectQuerySettings settings) {
		// Settings are read only here; later setting changes do not reach this instance.
		this.arrayAggFunctionName = settings.arrayAggWrapperFunctionName();
		this.sumNativeArrayUdafName = settings.sumNativeArrayUdafName();
		this.grossSumNativeArrayUdafName = settings.grossSumNativeArrayUdafName();
		this.longSumNativeArrayUdafName = settings.longSumNativeArrayUdafName();
		this.shortSumNativeArrayUdafName = settings.shortSumNativeArrayUdafName();
		this.sumScalarProductNativeArrayUdafName = settings.sumScalarProductNativeArrayUdafName();
	}

	@Override
	public SqlFormatter.Formatter sqlFormatter() {
		return SQL_FORMATTER;
	}

	@Override
	public String ifFunction() {
		return IF_FUNCTION;
	}

	@Override
	public String stringType() {
		return STRING_TYPE;
	}

	@Override
	public String integerType() {
		return NUMBER_TYPE;
	}

	@Override
	public String longType() {
		return NUMBER_TYPE;
	}

	@Override
	public String floatType() {
		return DOUBLE_TYPE;
	}

	@Override
	public String doubleType() {
		return DOUBLE_TYPE;
	}

	/**
	 * Returns "TIMESTAMPNTZ", the Snowflake column type for {@link java.time.LocalDateTime}.
	 *
	 * @return "TIMESTAMPNTZ".
	 * @throws TypeNotSupportedBySqlDialectException never
	 */
	@Override
	public String localDateTimeType() throws TypeNotSupportedBySqlDialectException {
		return TIMESTAMPNTZ_TYPE;
	}

	/**
	 * Returns "TIMESTAMPTZ", the Snowflake column type for {@link java.time.ZonedDateTime}.
	 *
	 * @return "TIMESTAMPTZ".
	 * @throws TypeNotSupportedBySqlDialectException never
	 */
	@Override
	public String zonedDateTimeType() throws TypeNotSupportedBySqlDialectException {
		return TIMESTAMPTZ_TYPE;
	}

	/**
	 * Returns "TIMESTAMPLTZ", the Snowflake column type for {@link Instant}.
	 *
	 * @return "TIMESTAMPLTZ".
	 * @throws TypeNotSupportedBySqlDialectException never
	 */
	@Override
	public String instantType() throws TypeNotSupportedBySqlDialectException {
		return TIMESTAMPLTZ_TYPE;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns "ARRAY_CONSTRUCT()" for the Snowflake flavor.
	 *
	 * @return "ARRAY_CONSTRUCT()".
	 */
	@Override
	public String emptyArray() {
		return EMPTY_ARRAY;
	}

	@Override
	public List<ISqlPart> generateArrayAgg(
			final SqlPartPlaceholder indexColumn,
			final SqlPartPlaceholder valueColumn,
			final ExtendedContentType resultVectorType) throws FeatureNotSupportedBySqlDialectException {
		// The choice depends only on whether a wrapper name was configured; resultVectorType is
		// not consulted.
		if (arrayAggFunctionName == null) {
			return classicArrayAgg(indexColumn, valueColumn);
		}

		return buildUdfArrayAgg(indexColumn, valueColumn);
	}

	private List<ISqlPart> classicArrayAgg(final SqlPartPlaceholder indexColumn,
			final SqlPartPlaceholder valueColumn) {
		return List.of(
				new SqlPartString(ARRAY_AGG_PREFIX),
				valueColumn,
				new SqlPartString(ARRAY_AGG_MID),
				indexColumn,
				new SqlPartString(ARRAY_AGG_SUFFIX));
	}

	/**
	 * Index comes before value here, the reverse of the standard form, and each pair is packed
	 * into one array so the UDF receives them together; the separator comes from
	 * argumentSeparator().
	 */
	private List<ISqlPart> buildUdfArrayAgg(final SqlPartPlaceholder indexColumn,
			final SqlPartPlaceholder valueColumn) {
		return List.of(
				new SqlPartString(arrayAggFunctionName + UDF_ARRAY_AGG_FUNCTION),
				indexColumn,
				new SqlPartString(this.argumentSeparator()),
				valueColumn,
				new SqlPartString(")))"));
	}

	@Override
	public String tableNameWithTimestampAndAlias(
			String tableQueryExpression, String aliasClause, Instant timestamp)
			throws FeatureNotSupportedBySqlDialectException {
		// The timestamp is passed as epoch milliseconds with scale 3; for an Instant 1.5 s after
		// the epoch this gives "expr AT(TIMESTAMP => TO_TIMESTAMP_NTZ(1500,3)) alias".
		return tableQueryExpression
				+ " AT(TIMESTAMP => TO_TIMESTAMP_NTZ(" + timestamp.toEpochMilli() + ",3)) " + aliasClause;
	}

	@Override
	public List<ISqlPart> sumNativeArrayFunction(SqlPartPlaceholder column) {
		// The same pattern is used by the long, short and gross variants: a configured name f
		// gives "f(column)".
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
	public List<ISqlPart> sumProductWithNativeArrayFunction(SqlPartPlaceholder arrayColumn, List<SqlPartPlaceholder> scalarColumns) {
		// A mutable list is needed because the argument count varies. For scalars a and b the
		// parts read "u(arr, a, b)", and an empty scalar list gives "u(arr)".
		if (Objects.isNull(sumScalarProductNativeArrayUdafName)) {
			return ISqlDialect.super.sumProductWithNativeArrayFunction(arrayColumn, scalarColumns);
		}
		final List<ISqlPart> result = new ArrayList<>();
		result.add(new SqlPartString(sumScalarProductNativeArrayUdafName + "("));
		result.add(arrayColumn);
		scalarColumns.forEach(p -> {
			result.add(new SqlPartString(", "));
			result.add(p);
		});
		result.add(new SqlPartString(")"));
		return result;
	}

	@Override
	public List<ISqlPart> longNativeArrayFunction(SqlPartPlaceholder column) {
		if (Objects.isNull(longSumNativeArrayUdafName)) {
			return ISqlDialect.super.longNativeArrayFunction(column);
		}
		return List.of(
				new SqlPartString(longSumNativeArrayUdafName+ "("),
				column,
				new SqlPartString(")")
		);
	}

	@Override
	public List<ISqlPart> shortNativeArrayFunction(SqlPartPlaceholder column) {
		if (Objects.isNull(shortSumNativeArrayUdafName)) {
			return ISqlDialect.super.shortNativeArrayFunction(column);
		}
		return List.of(
				new SqlPartString(shortSumNativeArrayUdafName+ "("),
				column,
				new SqlPartString(")")
		);
	}

	@Override
	public List<ISqlPart> grossNativeArrayFunction(SqlPartPlaceholder column) {
		if (Objects.isNull(grossSumNativeArrayUdafName)) {
			return ISqlDialect.super.grossNativeArrayFunction(column);
		}
		return List.of(
				new SqlPartString(grossSumNativeArrayUdafName+ "("),
				column,
				new SqlPartString(")")
		);
	}

	@Override
	public String createTableQuery(SqlTableId sqlTableId,
			List<IPair<String, String>> columnsAndTypes) {
		// This is a text substitution on the default output, so it only takes effect if that
		// output contains exactly "CREATE TABLE ", and it rewrites every such occurrence.
		return ISqlDialect.super.createTableQuery(sqlTableId, columnsAndTypes)
				.replace("CREATE TABLE ", CREATE_TABLE);
	}

	@Override
	public String cloneTableQuery(SqlTableId sourceTableId, SqlTableId targetTableId) {
		// Produces "CREATE TRANSIENT TABLE <target> CLONE <source>", with both names fully
		// qualified and the target named first.
		return CREATE_TABLE + fullyQualifiedTableName(targetTableId)
				+ " CLONE " + fullyQualifiedTableName(sourceTableId);
	}
}
