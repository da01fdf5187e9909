package com.ixdaro.database.databricks.private_.query;

import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.jdbc.query.GenericJdbcFlavor;
import com.ixdaro.database.sql.internal.jdbc.query.IJdbcTypeMatcher;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcObject;
import com.ixdaro.database.sql.internal.query.ISqlDialect;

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
 * SQL flavor for the Databricks database.
 *
 */
public class DatabricksSqlFlavor extends GenericJdbcFlavor {

	/**
	 * Constructor.
	 *
	 * @param aggregationFunctions The aggregation functions to use.
	 * @param dialect The SQL dialect to use.
	 */
	public DatabricksSqlFlavor(
			Map<String, ISqlAggregationFunction> aggregationFunctions,
			ISqlDialect dialect) {
		super(aggregationFunctions, dialect);
	}

	@Override
	public JdbcObject transformJavaObjectToJdbc(Object javaObject) {
		// Timestamp, ZonedDateTime, Instant and LocalDateTime all end up as a Timestamp sent as a
		// string with an explicit offset, such as +0100. This lets Databricks place them relative
		// to UTC.
		if (javaObject instanceof Timestamp timestamp) {
			return serializeTimestampToIncludeTimezone(timestamp);
		}
		if (javaObject instanceof ZonedDateTime zonedDateTime) {
			return serializeTimestampToIncludeTimezone(
					Timestamp.from(zonedDateTime.toInstant()));
		}
		if (javaObject instanceof Instant instant) {
			return serializeTimestampToIncludeTimezone(Timestamp.from(instant));
		}
		if (javaObject instanceof LocalDateTime localDateTime) {
			// Timestamp.valueOf reads the LocalDateTime in the JVM default time zone, so the
			// offset sent is that zone's.
			return serializeTimestampToIncludeTimezone(Timestamp.valueOf(localDateTime));
		}
		if (javaObject instanceof LocalTime localTime) {
			return new JdbcObject(Time.valueOf(localTime), null);
		}
		if (javaObject instanceof LocalDate localDate) {
			// Dates are sent as plain ISO yyyy-MM-dd strings with no offset.
			return new JdbcObject(localDate.format(DateTimeFormatter.ISO_DATE), null);
		}
		if (javaObject instanceof Boolean) {
			// Booleans are bound with an explicit JDBC type
			return new JdbcObject(javaObject, Types.BOOLEAN);
		}
		// Any other value is bound without an explicit JDBC type, leaving the driver to infer it.
		return new JdbcObject(javaObject, null);
	}

	/**
	 * Serializes the timestamp in ISO 8601 format including a timezone expression in the format
	 * <code>[-]XXXX</code>, so that Databricks receives the offset compared to UTC.
	 *
	 * @param timestamp A {@link Timestamp} object
	 * @return A {@link JdbcObject} with the specific format of the timestamp to fulfill what Databricks expects, AKA
	 * {@code yyyy-MM-dd'T'HH:mm:ss.SSSZ}.
	 */
	private static JdbcObject serializeTimestampToIncludeTimezone(Timestamp timestamp) {
		// as per https://spark.apache.org/docs/3.5.0/sql-ref-datetime-pattern.html
		DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		// A new SimpleDateFormat is created per call because that class is not thread-safe. It
		// formats in the JVM default time zone, and Z renders the offset as four digits with a
		// sign.
		return new JdbcObject(dateFormatter.format(timestamp), null);
	}

	@Override
	public IJdbcTypeMatcher jdbcTypeMatcher() {
		return DatabricksTypeMatcher.INSTANCE;
	}

}
