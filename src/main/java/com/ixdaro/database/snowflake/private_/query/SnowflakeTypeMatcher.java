/*
 * Maps the JDBC column descriptions reported by Snowflake to field types, as a single shared
 * instance that passes "ARRAY" to the generic matcher. TIMESTAMP columns are told apart by their
 * Snowflake type name, and all other columns go to the generic inference.
 */
package com.ixdaro.database.snowflake.private_.query;

import com.ixdaro.database.sql.internal.jdbc.query.GenericJdbcTypeMatcher;
import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;
import com.ixdaro.tech.jdbc.internal.types.TypeMatcher;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.StandardTypes;

import java.sql.JDBCType;

/** A {@link GenericJdbcTypeMatcher} for the {@code Snowflake} database engine. */
public class SnowflakeTypeMatcher extends GenericJdbcTypeMatcher {

  /**
   * The constructor is private, so INSTANCE is the only instance.
   */
  private SnowflakeTypeMatcher() {
    super("ARRAY");
  }

  public static final SnowflakeTypeMatcher INSTANCE = new SnowflakeTypeMatcher();


  @Override
  protected IFieldType matchScalarType(final ExternalFieldDescriptor externalFieldDesc) {
    // Only JDBC TIMESTAMP columns get special handling, because the JDBC type alone does not
    // distinguish local date-times from instants.
    if (externalFieldDesc.getJdbcType().equals(JDBCType.TIMESTAMP)) {
      final String typeName = externalFieldDesc.getTypeName();
      final boolean isNull = externalFieldDesc.isNullable();

      // TIMESTAMPNTZ maps to a local date-time and TIMESTAMPLTZ maps to a timestamp, each in its
      // nullable variant when the column is nullable. Any other name reported as TIMESTAMP,
      // including TIMESTAMPTZ, throws.
      switch (typeName) {
        case SnowflakeSqlDialect.TIMESTAMPNTZ_TYPE:
          return (isNull) ? StandardTypes.NULLABLE_LOCAL_DATE_TIME : StandardTypes.LOCAL_DATE_TIME;
        case SnowflakeSqlDialect.TIMESTAMPLTZ_TYPE:
          return (isNull) ? StandardTypes.NULLABLE_TIMESTAMP : StandardTypes.TIMESTAMP;
        default:
          throw new IllegalArgumentException("Invalid Timestamp type: " + typeName);
      }
    }
    return TypeMatcher.inferScalarType(externalFieldDesc);
  }
}
