/*
 * Adapts the generic JDBC flavor to the Databricks driver in three places: it maps the types the
 * driver reports to engine field types, converts Java values into JDBC parameters, and chooses
 * result-set readers. Temporal values of every kind are sent as text with an explicit offset, and
 * arrays are read back through the JSON array readers. Column type discovery leans on
 * DatabricksSqlDialect for type names and array subtype parsing.
 */
package com.ixdaro.database.databricks.private_.query;

import com.ixdaro.database.sql.api.ExternalJdbcType;
import com.ixdaro.database.sql.api.ICustomJdbcTypeMatcher;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.jdbc.BaseResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.query.GenericJdbcFlavor;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcObject;
import com.ixdaro.database.sql.internal.jdbc.reader.JsonDoubleArrayResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.JsonFloatArrayResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.JsonIntArrayResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.JsonLongArrayResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.JsonObjectArrayResultSetReader;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.reagg.ISqlReAggregationFunction;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.StandardTypes;
import com.ixdaro.tech.core.api.util.Pair;

import java.sql.JDBCType;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * Specialization of {@link GenericJdbcFlavor} for Databricks.
 *
 */
public class DatabricksSqlFlavor extends GenericJdbcFlavor {

	/**
	 * Returns null when no special mapping applies, which leaves the type to the generic matching
	 * in GenericJdbcFlavor.
	 */
	private static final ICustomJdbcTypeMatcher CUSTOM_MATCHER =
			(externalJdbcType) -> {
				final boolean nullable = externalJdbcType.isNullable();
				return switch (externalJdbcType.jdbcType()) {
					case TIMESTAMP_WITH_TIMEZONE ->
							nullable ? StandardTypes.NULLABLE_TIMESTAMP : StandardTypes.TIMESTAMP;
					// A TIMESTAMP reported with the TIMESTAMP_NTZ name becomes a local date-time;
					// any other TIMESTAMP falls through with null.
					case TIMESTAMP ->
							// TIMESTAMP_NTZ are handled as TIMESTAMP
							externalJdbcType.externalTypeName().equals(DatabricksSqlDialect.ZONED_DATE_TIME_TYPE)
									? nullable ? StandardTypes.NULLABLE_LOCAL_DATE_TIME : StandardTypes.LOCAL_DATE_TIME
									: null;
					// ARRAY columns are typed from their element type name, as in ARRAY<INT>.
					case ARRAY -> matchJsonArrayType(externalJdbcType);
					default -> null;
				};
			};

	public DatabricksSqlFlavor(
			final Map<String, ISqlAggregationFunction> aggregationFunctionMap,
			final Map<String, ISqlReAggregationFunction> reAggregationFunctionMap,
			final ISqlDialect sqlDialect) {
		super(aggregationFunctionMap, reAggregationFunctionMap, sqlDialect, CUSTOM_MATCHER);
	}

	@Override
	public JdbcObject transformJavaObjectToJdbc(final Object javaObject) {
		// Databricks does not support TIMESTAMP_NTZ types in JDBC
		// (Use TIMESTAMP_WITH_TIMEZONE for now.)
		if (javaObject instanceof Timestamp timestampObject) {
			return serializeTimestampToIncludeTimezone(timestampObject);
		}
		// See above, we need to convert all non-JDBC compatible types to TIMESTAMP_WITH_TIMEZONE: all
		// column should include their timezone....
		if (javaObject instanceof ZonedDateTime zonedDateTimeObject) {
			// The zone is dropped by going through the instant; the text is then written in the
			// JVM default zone with its offset.
			return serializeTimestampToIncludeTimezone(Timestamp.from(zonedDateTimeObject.toInstant()));
		}
		if (javaObject instanceof Instant instantObject) {
			return serializeTimestampToIncludeTimezone(Timestamp.from(instantObject));
		}
		if (javaObject instanceof LocalDateTime localDateTimeObject) {
			// Timestamp.valueOf reads the value in the JVM default zone, and the formatter writes
			// it back in that same zone, so the wall-clock time is kept and the local offset is
			// added.
			return serializeTimestampToIncludeTimezone(Timestamp.valueOf(localDateTimeObject));
		}
		if (javaObject instanceof LocalTime localTimeObject) {
			return new JdbcObject(Time.valueOf(localTimeObject), null);
		}
		if (javaObject instanceof LocalDate localDateObject) {
			// Dates are bound as yyyy-MM-dd text rather than as date objects.
			return new JdbcObject(localDateObject.format(DateTimeFormatter.ISO_DATE), null);
		}

		if (javaObject instanceof Boolean) {
			// Booleans are the only values bound with an explicit SQL type; every other branch
			// passes null.
			return new JdbcObject(javaObject, Types.BOOLEAN);
		}

		return new JdbcObject(javaObject, null);
	}

	private static JdbcObject serializeTimestampToIncludeTimezone(final Timestamp timestamp) {
		// A new formatter per call keeps this usable from several threads, since SimpleDateFormat
		// is not thread-safe; the Z pattern adds an offset such as +0000 for the JVM default zone.
		final DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		return new JdbcObject(dateFormatter.format(timestamp), null);
	}

	@Override
	public Map<Pair<JDBCType, Class<?>>, BaseResultSetReaderFactory> customReaderMapping() {
		// Readers are chosen by the pair of JDBC column type and requested Java class.
		return Map.ofEntries(
				// Convert LocalDateTime into Instant, as default conversion will assume the JDBC
				// driver returns something in the local timezone, while instead it is in UTC.
				Map.entry(
						new Pair<>(JDBCType.TIMESTAMP, Instant.class),
						TimestampToInstantResultSetReader::new),
				Map.entry(new Pair<>(JDBCType.ARRAY, int[].class), JsonIntArrayResultSetReader::new),
				Map.entry(new Pair<>(JDBCType.ARRAY, long[].class), JsonLongArrayResultSetReader::new),
				Map.entry(new Pair<>(JDBCType.ARRAY, double[].class), JsonDoubleArrayResultSetReader::new),
				Map.entry(new Pair<>(JDBCType.ARRAY, float[].class), JsonFloatArrayResultSetReader::new),
				Map.entry(
						new Pair<>(JDBCType.ARRAY, String[].class),
						(jdbcIndex) -> new JsonObjectArrayResultSetReader(jdbcIndex, String.class)),
				Map.entry(
						new Pair<>(JDBCType.ARRAY, boolean[].class),
						(jdbcIndex) -> new JsonObjectArrayResultSetReader(jdbcIndex, Boolean.class)),
				Map.entry(
						new Pair<>(JDBCType.ARRAY, Object[].class),
						(jdbcIndex) -> new JsonObjectArrayResultSetReader(jdbcIndex, Object.class)));
	}

	/**
	 * Infers the field type from a Databricks array type name.
	 *
	 * @param externalJdbcType the JDBC type metadata containing the array type name
	 * @return the corresponding field type
	 */
	private static IFieldType matchJsonArrayType(final ExternalJdbcType externalJdbcType) {
		// Throws if the name is not shaped like ARRAY<...>, since arraySubType relies on that
		// shape.
		final var typeName = externalJdbcType.externalTypeName();
		final var subType = DatabricksSqlDialect.arraySubType(typeName);
		final IFieldType type =
				switch (subType) {
					case DatabricksSqlDialect.STRING_TYPE -> StandardTypes.STRING_ARRAY;
					case DatabricksSqlDialect.BOOLEAN_TYPE -> StandardTypes.BOOLEAN_ARRAY;
					case DatabricksSqlDialect.INT_TYPE -> StandardTypes.INT_ARRAY;
					case DatabricksSqlDialect.LONG_TYPE -> StandardTypes.LONG_ARRAY;
					case DatabricksSqlDialect.FLOAT_TYPE -> StandardTypes.FLOAT_ARRAY;
					case DatabricksSqlDialect.DOUBLE_TYPE -> StandardTypes.DOUBLE_ARRAY;
					// Any other element type, such as DECIMAL or a nested array, is read as an
					// object array.
					default -> StandardTypes.OBJECT_ARRAY;
				};
		final IFieldType discoveredType =
				externalJdbcType.isNullable() ? FieldType.setNullable(type) : type;
		return discoveredType;
	}
}
