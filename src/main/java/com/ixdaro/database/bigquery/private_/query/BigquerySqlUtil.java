/*
 * Static helpers for BigQuery queries. compute turns a unified API query into SQL with named
 * parameters through BigqueryQueryComputer, and any failure during computation is wrapped with the
 * query's text. generateParameterValue maps a Java value to a QueryParameterValue in two steps:
 * the value's class picks a StandardSQLTypeName, and the value is converted separately into the
 * form BigQuery accepts. Collections become array parameters whose element type comes from the
 * first element. formatSql only pretty-prints.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.languages.Dialect;
import com.google.cloud.bigquery.QueryParameterValue;
import com.google.cloud.bigquery.StandardSQLTypeName;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class BigquerySqlUtil {

    private static final SqlFormatter.Formatter BIGQUERY_SQL_FORMATTER =
            SqlFormatter.of(Dialect.PlSql);
    /**
     * These patterns give the string forms of date and time values, e.g. a LocalTime of 09:05:03.5
     * becomes "09:05:03.500000".
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter timeFormatter =
            DateTimeFormatter.ofPattern("HH:mm:ss.SSSSSS");
    private static final DateTimeFormatter datetimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");

    private BigquerySqlUtil() {
    }

    // Transforming the given query into sql using the given data version
    public static ComputedQueryWithNamedParameters compute(
            BigqueryDataVersion version, UnifiedApiQuery apiQuery) {
        // The computer is built outside the try block, so exceptions thrown while building it
        // propagate unwrapped.
        final BigqueryQueryComputer computer = BigqueryQueryComputer.buildComputer(version, apiQuery);
        try {
            return computer.compute();
        } catch (final Exception e) {
            // Both checked and unchecked failures are wrapped, and the message includes the
            // query's string form.
            throw new IxdaRoRuntimeException("Failed to compute query: " + apiQuery, e);
        }
    }

    public static QueryParameterValue generateParameterValue(Object o) {
        // Collections are checked first because classToType has no branch for them and would
        // throw.
        if (o instanceof Collection<?> collection) {
            return generateCollectionParameterValue(collection);
        }

        // The SQL type and the value are derived independently. For example, Integer 5 becomes
        // INT64 with value 5, while a LocalDate becomes DATE with a "yyyy-MM-dd" string value.
        final StandardSQLTypeName sqlType = classToType(o.getClass());
        final Object bigqueryValue = convertToBigqueryValue(o);
        return QueryParameterValue.of(bigqueryValue, sqlType);
    }

    public static String formatSql(String sql) {
        return BIGQUERY_SQL_FORMATTER.format(sql);
    }

    private static QueryParameterValue generateCollectionParameterValue(Collection<?> collection) {
        // Only the first element decides the array's element type: [1L, 2L] becomes an INT64
        // array, and an empty collection becomes a STRING array.
        final StandardSQLTypeName innerSqlType =
                collection.isEmpty()
                        ? StandardSQLTypeName.STRING
                        : classToType(collection.iterator().next().getClass());
        return QueryParameterValue.array(
                collection.stream().map(BigquerySqlUtil::convertToBigqueryValue).toArray(), innerSqlType);
    }

    /**
     * Because isAssignableFrom is used, subclasses match their parent's branch. Any type not
     * listed, such as Short, throws IllegalArgumentException.
     */
    private static <T> StandardSQLTypeName classToType(Class<T> type) {
        final StandardSQLTypeName sqlType;
        if (Boolean.class.isAssignableFrom(type)) {
            sqlType = StandardSQLTypeName.BOOL;
        } else if (String.class.isAssignableFrom(type)) {
            sqlType = StandardSQLTypeName.STRING;
        } else if (Integer.class.isAssignableFrom(type)) {
            sqlType = StandardSQLTypeName.INT64;
        } else if (Long.class.isAssignableFrom(type)) {
            sqlType = StandardSQLTypeName.INT64;
        } else if (Double.class.isAssignableFrom(type)) {
            sqlType = StandardSQLTypeName.FLOAT64;
        } else if (Float.class.isAssignableFrom(type)) {
            sqlType = StandardSQLTypeName.FLOAT64;
        } else if (BigDecimal.class.isAssignableFrom(type)) {
            sqlType = StandardSQLTypeName.NUMERIC;
        } else if (Date.class.isAssignableFrom(type)) {
            sqlType = StandardSQLTypeName.DATE;
        } else if (LocalDate.class.isAssignableFrom(type)) {
            sqlType = StandardSQLTypeName.DATE;
        } else if (LocalTime.class.isAssignableFrom(type)) {
            sqlType = StandardSQLTypeName.TIME;
        } else if (LocalDateTime.class.isAssignableFrom(type)) {
            sqlType = StandardSQLTypeName.DATETIME;
        } else if (ZonedDateTime.class.isAssignableFrom(type)) {
            sqlType = StandardSQLTypeName.TIMESTAMP;
        } else if (Instant.class.isAssignableFrom(type)) {
            sqlType = StandardSQLTypeName.TIMESTAMP;
        } else {
            throw new IllegalArgumentException("Unsupported object type for QueryParameter: " + type);
        }
        return sqlType;
    }

    private static Object convertToBigqueryValue(final Object value) {
        // Dates and times become formatted strings, while Date, BigDecimal and the other supported
        // types pass through unchanged.
        if (value instanceof LocalDate) {
            return dateFormatter.format((TemporalAccessor) value);
        } else if (value instanceof LocalTime) {
            return timeFormatter.format((TemporalAccessor) value);
        } else if (value instanceof LocalDateTime) {
            return datetimeFormatter.format((TemporalAccessor) value);
        } else if (value instanceof ZonedDateTime zonedDateTimeValue) {
            // A ZonedDateTime is reduced to its instant, so its zone is dropped and only the point
            // in time remains.
            return convertToBigqueryValue(zonedDateTimeValue.toInstant());
        } else if (value instanceof Instant instantValue) {
            // Precision is limited to microseconds: 1234 ms after the epoch becomes 1234000.
            // Sub-microsecond digits are dropped.
            return TimeUnit.SECONDS.toMicros(instantValue.getEpochSecond())
                    + TimeUnit.NANOSECONDS.toMicros(instantValue.getNano());
        }
        // Any value not matched above is returned as is.
        return value;
    }
}
