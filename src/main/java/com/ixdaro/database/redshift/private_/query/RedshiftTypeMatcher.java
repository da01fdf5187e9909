package com.ixdaro.database.redshift.private_.query;

import com.ixdaro.database.sql.api.ICustomJdbcTypeMatcher;
import com.ixdaro.database.sql.internal.jdbc.query.GenericJdbcTypeMatcher;
import com.ixdaro.tech.chunks.api.types.StandardTypes;

import java.sql.JDBCType;

/**
 * The type matcher is in charge of choosing the type of the columns coming from a Redshift query
 * output, based on the JDBC types.
 */
public class RedshiftTypeMatcher extends GenericJdbcTypeMatcher {

  /** Custom matchers */
  private static final ICustomJdbcTypeMatcher CUSTOM_MATCHER =
      externalJdbcType -> {
        // A timestamp without time zone becomes a local date-time, and the column's nullability is
        // kept.
        if (externalJdbcType.jdbcType() == JDBCType.TIMESTAMP) {
          return externalJdbcType.isNullable()
              ? StandardTypes.NULLABLE_LOCAL_DATE_TIME
              : StandardTypes.LOCAL_DATE_TIME;
        } else if (externalJdbcType.jdbcType() == JDBCType.TIMESTAMP_WITH_TIMEZONE) {
          // A timestamp with time zone becomes an instant-based timestamp, and the column's
          // nullability is kept.
          return externalJdbcType.isNullable()
              ? StandardTypes.NULLABLE_TIMESTAMP
              : StandardTypes.TIMESTAMP;
        } else {
          // Null hands every other JDBC type to the generic matching.
          return null;
        }
      };

  /** Singleton instance. */
  public static final RedshiftTypeMatcher INSTANCE = new RedshiftTypeMatcher();

  private RedshiftTypeMatcher() {
    // Passes the SUPER name that the dialect uses for array columns, so those columns are read
    // back as arrays.
    super(RedshiftSqlDialect.ARRAY_TYPE, CUSTOM_MATCHER);
  }
}
