/*
 * Maps a JDBC column description to an engine field type. inferScalarType switches on the
 * descriptor's JDBCType and, for most cases, picks the NULLABLE_ or plain variant of a
 * StandardTypes constant from the nullable flag. BIGINT, DOUBLE and NUMERIC/DECIMAL go to private
 * helpers that also look at precision and scale; a DECIMAL with scale 0 is routed through the same
 * integer-or-long check as BIGINT. Anything not matched falls back to StandardTypes.OBJECT after
 * an info log.
 */
package com.ixdaro.tech.jdbc.internal.types;

import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.StandardTypes;

import java.sql.JDBCType;
import java.util.logging.Logger;

/**
 * Utility class to match external JDBC types to field types.
 *
 */
public final class TypeMatcher {
  private static final Logger LOGGER = Logger.getLogger(TypeMatcher.class.getName());
  private static final String ENUM_TYPE = "enum";

  private TypeMatcher() {}

  /**
   * @param externalFieldDesc The descriptor of the external field to match.
   * @return The {@link IFieldType} which suits the JDBCType.
   */
  public static IFieldType inferScalarType(final ExternalFieldDescriptor externalFieldDesc) {
    final JDBCType jdbcType = externalFieldDesc.getJdbcType();
    final boolean nullable = externalFieldDesc.isNullable();
    // ARRAY is rejected with IllegalArgumentException, so callers must handle array columns before
    // calling this method.
    switch (jdbcType) {
      case ARRAY:
        throw new IllegalArgumentException("This method accepts only scalar types.");
      case CHAR:
      case NCHAR:
      case VARCHAR:
      case NVARCHAR:
      case LONGVARCHAR:
      case LONGNVARCHAR:
        return nullable ? StandardTypes.NULLABLE_STRING : StandardTypes.STRING;
      case TINYINT:
      case SMALLINT:
      case INTEGER:
        return nullable ? StandardTypes.NULLABLE_INTEGER : StandardTypes.INTEGER;
      case BIGINT:
        return matchBigInteger(externalFieldDesc);
      case REAL:
      case FLOAT:
        return nullable ? StandardTypes.NULLABLE_FLOAT : StandardTypes.FLOAT;
      case DOUBLE:
        return matchDouble(externalFieldDesc);
      case NUMERIC:
      case DECIMAL:
        return matchDecimal(externalFieldDesc);
      case DATE:
        return nullable ? StandardTypes.NULLABLE_LOCAL_DATE : StandardTypes.LOCAL_DATE;
      case TIMESTAMP:
        return nullable ? StandardTypes.NULLABLE_TIMESTAMP : StandardTypes.TIMESTAMP;
      case TIMESTAMP_WITH_TIMEZONE:
        return nullable ? StandardTypes.NULLABLE_ZONED_DATE_TIME : StandardTypes.ZONED_DATE_TIME;
      case TIME:
        return nullable ? StandardTypes.NULLABLE_LOCAL_TIME : StandardTypes.LOCAL_TIME;
      case VARBINARY:
      case BINARY:
      case LONGVARBINARY:
        // Binary columns always become a nullable byte[] type, whatever the descriptor's nullable
        // flag says.
        return FieldType.builder().dataClass(byte[].class).nullable(true).build();
      case BIT:
      case BOOLEAN:
        return nullable ? StandardTypes.NULLABLE_BOOLEAN : StandardTypes.BOOLEAN;
      case OTHER:
        // A vendor OTHER type whose name starts with "enum" in any case, e.g. "ENUM", is read as a
        // string column.
        if (externalFieldDesc.getTypeName().toLowerCase().startsWith(ENUM_TYPE)) {
          return nullable ? StandardTypes.NULLABLE_STRING : StandardTypes.STRING;
        } else {
          // The supplier form builds the message only when INFO logging is enabled.
          LOGGER.info(() -> "Could not resolve field type of " + externalFieldDesc + ". Using Object type.");
          return StandardTypes.OBJECT;
        }
      default:
        LOGGER.info(() -> "Could not resolve field type of " + externalFieldDesc + ". Using Object type.");
        return StandardTypes.OBJECT;
    }
  }

  private static IFieldType matchBigInteger(final ExternalFieldDescriptor externalFieldDesc) {
    // A precision of 1 to 9 digits fits an int (at most 999,999,999), so it maps to INTEGER;
    // precision 10 or more, or 0 when the driver reports none, maps to LONG.
    if (externalFieldDesc.getPrecision() < 10 && externalFieldDesc.getPrecision() > 0) {
      return externalFieldDesc.isNullable() ? StandardTypes.NULLABLE_INTEGER : StandardTypes.INTEGER;
    } else {
      return externalFieldDesc.isNullable() ? StandardTypes.NULLABLE_LONG : StandardTypes.LONG;
    }
  }

  private static IFieldType matchDouble(final ExternalFieldDescriptor externalFieldDesc) {
    return externalFieldDesc.isNullable() ? StandardTypes.NULLABLE_DOUBLE : StandardTypes.DOUBLE;
  }

  private static IFieldType matchDecimal(ExternalFieldDescriptor externalFieldDesc) {
    // Scale 0 means no fractional digits: NUMERIC(5,0) gives precision 5 and so INTEGER, while
    // NUMERIC(12,2) goes to DOUBLE.
    if (externalFieldDesc.getScale() == 0) {
      return matchBigInteger(externalFieldDesc);
    } else {
      return matchDouble(externalFieldDesc);
    }
  }

}
