/*
 * Adapts the generic JDBC flavor to Redshift in two ways: it turns zoned and instant time values
 * into JDBC timestamps before they are bound, and it supplies the Redshift type matcher for
 * reading result columns. The aggregation maps and the dialect are passed straight to the generic
 * base.
 */
package com.ixdaro.database.redshift.private_.query;

import com.ixdaro.database.sql.api.ICustomJdbcTypeMatcher;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.jdbc.query.GenericJdbcFlavor;
import com.ixdaro.database.sql.internal.jdbc.query.IJdbcTypeMatcher;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcObject;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.reagg.ISqlReAggregationFunction;

import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Map;

/** Specialization of the {@link GenericJdbcFlavor}. */
public class RedshiftSqlFlavor extends GenericJdbcFlavor {

  public RedshiftSqlFlavor(
      final Map<String, ISqlAggregationFunction> aggregationFunctionMap,
      final Map<String, ISqlReAggregationFunction> reAggregationFunctionMap,
      final ISqlDialect sqlDialect) {
    super(aggregationFunctionMap, reAggregationFunctionMap, sqlDialect, ICustomJdbcTypeMatcher.DEFAULT);
  }

  @Override
  public JdbcObject transformJavaObjectToJdbc(Object javaObject) {
    // Both kinds become a Timestamp of the same instant tagged as TIMESTAMP, so the zone or offset
    // itself is not sent; any other value keeps its object with no JDBC type set here.
    if (javaObject instanceof ZonedDateTime zonedDateTimeObject) {
      return new JdbcObject(
          Timestamp.from(zonedDateTimeObject.toInstant()), Types.TIMESTAMP);
    } else if (javaObject instanceof Instant instantObject) {
      return new JdbcObject(Timestamp.from(instantObject), Types.TIMESTAMP);
    } else {
      return new JdbcObject(javaObject, null);
    }
  }

  @Override
  public IJdbcTypeMatcher jdbcTypeMatcher() {
    // This matcher maps TIMESTAMP columns to local date-times and TIMESTAMP WITH TIME ZONE columns
    // to timestamps, keeping their nullability.
    return RedshiftTypeMatcher.INSTANCE;
  }
}
