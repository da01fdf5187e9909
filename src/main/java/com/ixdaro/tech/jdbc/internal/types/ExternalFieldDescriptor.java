package com.ixdaro.tech.jdbc.internal.types;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * External representation of a field type.
 *
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class ExternalFieldDescriptor {

  /** The JDBC type of the field. */
  private final JDBCType jdbcType;
  /** The name of the field type. */
  private final String typeName;

  /** The precision of the field. */
  private final int precision;

  /** The scale (only applicable for floating-point numerals). */
  private final int scale;

  /** Whether this field is nullable. */
  private final boolean nullable;

  /**
   * Creates a field that correspond to the given column.
   *
   * @param metaData The meta data of the external query.
   * @param columnIndex The index of the column to convert to a field (first column has index 1).
   * @return The descriptor, instance of {@link ExternalFieldDescriptor}.
   */
  public static ExternalFieldDescriptor fromQueryMetadata(
      final ResultSetMetaData metaData, int columnIndex) {
    try {
      final String typeName = metaData.getColumnTypeName(columnIndex);
      final int precision = metaData.getPrecision(columnIndex);
      final int scale = metaData.getScale(columnIndex);
      final int typeInt = metaData.getColumnType(columnIndex);
      // JDBCType.valueOf throws IllegalArgumentException for a vendor type code with no enum
      // constant; such a column is treated as JAVA_OBJECT.
      JDBCType jdbcType;
      try {
        jdbcType = JDBCType.valueOf(typeInt);
      } catch (final IllegalArgumentException e) {
        jdbcType = JDBCType.JAVA_OBJECT;
      }
      final int nullableJdbc = metaData.isNullable(columnIndex);
      // ResultSetMetaData.columnNullable is 1 and columnNullableUnknown is 2, so a column whose
      // nullability the driver cannot tell is treated as nullable; only columnNoNulls (0) gives a
      // non-nullable field.
      final boolean nullable = 1 == nullableJdbc || 2 == nullableJdbc;

      return new ExternalFieldDescriptor(jdbcType, typeName, precision, scale, nullable);
    } catch (final SQLException e) {
      // Only SQLException is wrapped; unchecked exceptions reach the caller as they are.
      throw new IxdaRoRuntimeException("Could not resolve column type", e);
    }
  }

}
