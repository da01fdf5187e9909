package com.ixdaro.database.clickhouse.private_;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.StandardTypes;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.clickhouse.data.ClickHouseColumn;
import com.clickhouse.data.ClickHouseDataType;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

/**
 * A set of utilities to convert between the type system of Clickhouse and the one of our source.
 */
public class TypeConversionUtils {

  private TypeConversionUtils() {
    // Private constructor to prevent instantiation
  }

  /** Map of Java Type to Clickhouse Raw type */
  private static final Map<Class<?>, String> JAVA_TYPE_TO_CLICKHOUSE_TYPE =
      Map.<Class<?>, String>ofEntries(
          Map.entry(Boolean.class, "Bool"),
          Map.entry(Byte.class, "Int8"),
          Map.entry(Short.class, "Int16"),
          Map.entry(Integer.class, "Int32"),
          Map.entry(Long.class, "Int64"),
          Map.entry(Float.class, "Float32"),
          Map.entry(Double.class, "Float64"),
          Map.entry(String.class, "String"),
          Map.entry(LocalDate.class, "Date32"),
          Map.entry(LocalDateTime.class, "DateTime64"),
          Map.entry(ZonedDateTime.class, "DateTime64(9, 'UTC')"),
          Map.entry(Instant.class, "DateTime64(9, 'UTC')"));

  /**
   * Associates a type to a Java parameter. Types of containers will have the same type as the first
   * element. Empty lists are typed as arrays of Strings.
   *
   * @param parameterValue the Java object whose type to infer
   * @return a String representation of the matching type
   */
  public static String inferClickhouseType(final Object parameterValue) {
    // A null parameter fails here with a NullPointerException before any lookup.
    final Class<?> javaClass = parameterValue.getClass();
    // The lookup uses the exact runtime class, so subclasses and List implementations go on to the
    // checks below. LocalDateTime, ZonedDateTime and Instant all map to DateTime64; the last two
    // in UTC, as ClickhouseSqlDialect writes their text.
    if (JAVA_TYPE_TO_CLICKHOUSE_TYPE.containsKey(javaClass)) {
      return JAVA_TYPE_TO_CLICKHOUSE_TYPE.get(javaClass);
    }
    // Only the first element decides the element type. For example, List.of(1, 2L) gives
    // Array(Int32), and List.of(List.of(1.0)) recurses to Array(Array(Float64)). A null first
    // element throws a NullPointerException.
    if (parameterValue instanceof List<?> list) {
      if (list.isEmpty()) {
        return "Array(String)";
      }
      return "Array(" + inferClickhouseType(list.get(0)) + ")";
    }
    // Every other type is rejected, including Java arrays and maps.
    throw new IxdaRoRuntimeException(
        "Unknown Java type for ClickHouse conversion: " + javaClass.getName());
  }

  /**
   * Matches the given column's type to a {@link IFieldType field type} that this database supports.
   *
   * @param chColumn Clickhouse column whose field type to identify
   * @return an {@link IFieldType} to use for this field
   */
  public static IFieldType inferFieldType(final ClickHouseColumn chColumn) {
    // Nullability is applied only to the scalar families. DateTime columns handle it themselves,
    // and array and composite types ignore it.
    final boolean isNull = chColumn.isNullable();
    switch (chColumn.getDataType()) {
      // Unsigned types move up one width. UInt8 and UInt16 fit in int, while UInt32 needs long.
      case UInt8, UInt16, Int8, Int16, Int32 -> {
        return isNull ? StandardTypes.NULLABLE_INTEGER : StandardTypes.INTEGER;
      }
      case UInt32, Int64, UInt64, UInt128, UInt256, Int128, Int256 -> {
        return isNull ? StandardTypes.NULLABLE_LONG : StandardTypes.LONG;
      }
      case Bool -> {
        return isNull ? StandardTypes.NULLABLE_BOOLEAN : StandardTypes.BOOLEAN;
      }
      case Float32, Decimal32 -> {
        return isNull ? StandardTypes.NULLABLE_FLOAT : StandardTypes.FLOAT;
      }
      case Float64, Decimal, Decimal64, Decimal128, Decimal256 -> {
        return isNull ? StandardTypes.NULLABLE_DOUBLE : StandardTypes.DOUBLE;
      }
      // Enum, UUID and IP values are exposed as strings.
      case Enum8, Enum16, UUID, IPv4, IPv6, FixedString, String -> {
        return isNull ? StandardTypes.NULLABLE_STRING : StandardTypes.STRING;
      }
      case Date, Date32 -> {
        return isNull ? StandardTypes.NULLABLE_LOCAL_DATE : StandardTypes.LOCAL_DATE;
      }
      case DateTime, DateTime32, DateTime64 -> {
        return matchDateTimeType(chColumn);
      }
      case Array -> {
        return matchArrayType(chColumn);
      }
      // These composite types become OBJECT whatever their nullability.
      case Map, Nested, Tuple, Point, Ring, Polygon, MultiPolygon, AggregateFunction,
          SimpleAggregateFunction, Nothing -> {
        return StandardTypes.OBJECT;
      }
    }
    // The switch has no default, so only data types missing from every case reach this line.
    throw new IxdaRoRuntimeException("Unknown external type " + chColumn);
  }

  /**
   * Matches the given column's type to a {@link IFieldType field type} that this database supports.
   * If the column is nullable, the nullable version of the field type will be returned.
   *
   * @param chColumn is a column whose dataType is DateTime{,32,64}
   * @return an {@link IFieldType} to use for this field
   */
  private static IFieldType matchDateTimeType(final ClickHouseColumn chColumn) {
    // Guard against direct misuse, since only the DateTime cases above call this method.
    final ClickHouseDataType dataType = chColumn.getDataType();
    if (dataType != ClickHouseDataType.DateTime
        && dataType != ClickHouseDataType.DateTime32
        && dataType != ClickHouseDataType.DateTime64) {
      throw new IxdaRoRuntimeException(
          "This method should be called only for DateTime columns, but was " + dataType);
    }
    // A column without a time zone becomes a zone-less timestamp. A column with a zone becomes a
    // zoned date-time.
    if (chColumn.getTimeZone() == null) {
      return chColumn.isNullable() ? StandardTypes.NULLABLE_TIMESTAMP : StandardTypes.TIMESTAMP;
    }
    return chColumn.isNullable()
        ? StandardTypes.NULLABLE_ZONED_DATE_TIME
        : StandardTypes.ZONED_DATE_TIME;
  }

  /**
   * Matches the given column's type to a {@link IFieldType field type} that this database supports.
   * Only non-nullable array field types are returned.
   *
   * @param chColumn is a column whose dataType is Array
   * @return an {@link IFieldType} to use for this field
   */
  private static IFieldType matchArrayType(final ClickHouseColumn chColumn) {
    if (chColumn.getDataType() != ClickHouseDataType.Array) {
      throw new IxdaRoRuntimeException(
          "This method should be called only for Array columns, but was "
              + chColumn.getDataType());
    }
    // Only single-level arrays get typed arrays. Array(Array(Int32)) has nesting level 2 and
    // becomes OBJECT.
    if (chColumn.getArrayNestedLevel() > 1) {
      DatabaseLoggerConstants.DISCOVERY_LOGGER.info(
          "An array of arrays was discovered in column "
              + chColumn.getColumnName()
              + " with type "
              + chColumn.getOriginalTypeName()
              + " and is treated as an Object");
      return StandardTypes.OBJECT;
    }
    // Neither the array's nullability nor its elements' nullability is checked, so the result is
    // always a non-nullable array type.
    final ClickHouseDataType type = chColumn.getArrayBaseColumn().getDataType();
    switch (type) {
      case UInt8, UInt16, Int8, Int16, Int32 -> {
        return StandardTypes.INT_ARRAY;
      }
      case UInt32, Int64, UInt64, UInt128, UInt256, Int128, Int256 -> {
        return StandardTypes.LONG_ARRAY;
      }
      case Bool -> {
        return StandardTypes.BOOLEAN_ARRAY;
      }
      case Float32, Decimal32 -> {
        return StandardTypes.FLOAT_ARRAY;
      }
      case Float64, Decimal, Decimal64, Decimal128, Decimal256 -> {
        return StandardTypes.DOUBLE_ARRAY;
      }
      case Enum8, Enum16, UUID, IPv4, IPv6, FixedString, String -> {
        return StandardTypes.STRING_ARRAY;
      }
      default -> {
        // other element types are read as objects
      }
    }
    // Element types without a typed array, such as Date or Map, end up here.
    return StandardTypes.OBJECT_ARRAY;
  }
}
