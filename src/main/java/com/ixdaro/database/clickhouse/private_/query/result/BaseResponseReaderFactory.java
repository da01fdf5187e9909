/*
 * Picks, for one ClickHouse result column and the local field type it must fill, the reader object
 * that turns that column's streamed values into local values. resolveBaseReader is the entry
 * point. DateTime-family columns are routed by the local data class, and Array columns go to
 * resolveArrayReader, which dispatches on the local array content type and then on the element's
 * primitive class. All other columns are looked up in a static registry keyed by the (ClickHouse
 * type, local content type) pair, which is filled once in the static initializer and only read
 * afterwards. A scalar pair missing from the registry falls back to ObjectReader, while an
 * unsupported array combination throws IxdaRoRuntimeException; narrowing conversions are logged as
 * they are resolved.
 */
package com.ixdaro.database.clickhouse.private_.query.result;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.ixdaro.database.clickhouse.private_.query.reader.BooleanArrayReader;
import com.ixdaro.database.clickhouse.private_.query.reader.BooleanFromIntReader;
import com.ixdaro.database.clickhouse.private_.query.reader.BooleanReader;
import com.ixdaro.database.clickhouse.private_.query.reader.DoubleArrayFromBigDecimalArrayReader;
import com.ixdaro.database.clickhouse.private_.query.reader.DoubleArrayFromFloatArrayReader;
import com.ixdaro.database.clickhouse.private_.query.reader.DoubleArrayReader;
import com.ixdaro.database.clickhouse.private_.query.reader.DoubleReader;
import com.ixdaro.database.clickhouse.private_.query.reader.FloatArrayFromDoubleArrayReader;
import com.ixdaro.database.clickhouse.private_.query.reader.FloatArrayReader;
import com.ixdaro.database.clickhouse.private_.query.reader.FloatReader;
import com.ixdaro.database.clickhouse.private_.query.reader.InstantReader;
import com.ixdaro.database.clickhouse.private_.query.reader.IntArrayFromBigIntegerArrayReader;
import com.ixdaro.database.clickhouse.private_.query.reader.IntArrayFromByteArrayReader;
import com.ixdaro.database.clickhouse.private_.query.reader.IntArrayFromLongArrayReader;
import com.ixdaro.database.clickhouse.private_.query.reader.IntArrayFromShortArrayReader;
import com.ixdaro.database.clickhouse.private_.query.reader.IntArrayReader;
import com.ixdaro.database.clickhouse.private_.query.reader.IntFromLongReader;
import com.ixdaro.database.clickhouse.private_.query.reader.IntReader;
import com.ixdaro.database.clickhouse.private_.query.reader.LocalDateArrayReader;
import com.ixdaro.database.clickhouse.private_.query.reader.LocalDateReader;
import com.ixdaro.database.clickhouse.private_.query.reader.LongArrayFromBigIntegerArrayReader;
import com.ixdaro.database.clickhouse.private_.query.reader.LongArrayFromByteArrayReader;
import com.ixdaro.database.clickhouse.private_.query.reader.LongArrayFromIntArrayReader;
import com.ixdaro.database.clickhouse.private_.query.reader.LongArrayFromShortArrayReader;
import com.ixdaro.database.clickhouse.private_.query.reader.LongArrayReader;
import com.ixdaro.database.clickhouse.private_.query.reader.LongFromDoubleReader;
import com.ixdaro.database.clickhouse.private_.query.reader.LongReader;
import com.ixdaro.database.clickhouse.private_.query.reader.ObjectArrayReader;
import com.ixdaro.database.clickhouse.private_.query.reader.ObjectReader;
import com.ixdaro.database.clickhouse.private_.query.reader.StringArrayReader;
import com.ixdaro.database.clickhouse.private_.query.reader.StringReader;
import com.ixdaro.database.clickhouse.private_.query.reader.ZonedDateTimeReader;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.util.Pair;
import com.clickhouse.data.ClickHouseColumn;
import com.clickhouse.data.ClickHouseDataType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Factory in charge of creating the most specific reader according to the clickhouse column and the
 * local field.
 *
 */
public class BaseResponseReaderFactory {

  /**
   * Instances are never needed because every member is static and the registry lives in the class
   * itself.
   */
  private BaseResponseReaderFactory() {
    // static use only
  }

  /**
   * Shared prefix of the three array-helper error messages, followed by the ClickHouse type name,
   * WITH_PRIMITIVE and the element's primitive class.
   */
  private static final String READER_CLICKHOUSE = "Reader for Clickhouse type ";
  private static final String WITH_PRIMITIVE = " with primitive ";

  /** A Map to obtain a reader from the clickhouse datatype/local fieldtype pair. */
  private static final ConcurrentMap<Pair<ClickHouseDataType, ContentType>, IReaderProvider>
      READERS_REGISTRY = new ConcurrentHashMap<>();

  static {
    // Each value is a constructor reference that matches IReaderProvider's (position, columnName)
    // signature. No key is registered twice, so the order of the puts does not matter. Pairs that
    // are not listed, for example Int32 with LONG or UInt8 with BOOLEAN, have no entry and resolve
    // to ObjectReader.
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Bool, ContentType.BOOLEAN), BooleanReader::new);

    // from integer types to boolean
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Int8, ContentType.BOOLEAN), BooleanFromIntReader::new);

    // from integer types to integer
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.UInt8, ContentType.INTEGER), IntReader::new);
    // UInt16 values go up to 65535, so they fit in an int and share the plain IntReader with the
    // signed small types.
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.UInt16, ContentType.INTEGER), IntReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Int8, ContentType.INTEGER), IntReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Int16, ContentType.INTEGER), IntReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Int32, ContentType.INTEGER), IntReader::new);

    // from integer types to long
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.UInt32, ContentType.LONG), LongReader::new);
    // Every entry in this group has content type LONG, which logInfoIfNarrowing never checks, so
    // resolving any of these pairs logs nothing.
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Int64, ContentType.LONG), LongReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.UInt64, ContentType.LONG), LongReader::new);
    // The 128- and 256-bit types share LongReader with the 64-bit ones, so any reduction to long
    // happens inside that reader rather than being chosen here.
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.UInt128, ContentType.LONG), LongReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.UInt256, ContentType.LONG), LongReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Int128, ContentType.LONG), LongReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Int256, ContentType.LONG), LongReader::new);

    // from long to double
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.UInt32, ContentType.DOUBLE), DoubleReader::new);
    // Integer columns read into a DOUBLE field all share DoubleReader, whatever their width.
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Int64, ContentType.DOUBLE), DoubleReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.UInt64, ContentType.DOUBLE), DoubleReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.UInt128, ContentType.DOUBLE), DoubleReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.UInt256, ContentType.DOUBLE), DoubleReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Int128, ContentType.DOUBLE), DoubleReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Int256, ContentType.DOUBLE), DoubleReader::new);

    // from double to long
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Float64, ContentType.LONG), LongFromDoubleReader::new);

    // from long to integer
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.UInt32, ContentType.INTEGER), IntFromLongReader::new);
    // The long-to-int readers for this group are registered here. For each of these types whose
    // primitive class is long, logInfoIfNarrowing emits a fine-level message when the reader is
    // resolved.
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Int64, ContentType.INTEGER), IntFromLongReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.UInt64, ContentType.INTEGER), IntFromLongReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.UInt128, ContentType.INTEGER), IntFromLongReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.UInt256, ContentType.INTEGER), IntFromLongReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Int128, ContentType.INTEGER), IntFromLongReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Int256, ContentType.INTEGER), IntFromLongReader::new);

    // from float to float
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Float32, ContentType.FLOAT), FloatReader::new);
    // Float64 read into a FLOAT field narrows double to float, and logInfoIfNarrowing logs that
    // because Float64's primitive class is double.
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Float64, ContentType.FLOAT), FloatReader::new);
    // All Decimal widths also map to FloatReader, so the conversion from the decimal value happens
    // inside that reader.
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Decimal, ContentType.FLOAT), FloatReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Decimal32, ContentType.FLOAT), FloatReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Decimal64, ContentType.FLOAT), FloatReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Decimal128, ContentType.FLOAT), FloatReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Decimal256, ContentType.FLOAT), FloatReader::new);

    // from float to double
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Float32, ContentType.DOUBLE), DoubleReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Float64, ContentType.DOUBLE), DoubleReader::new);
    // Same Decimal widths as the FLOAT group above, this time feeding DoubleReader.
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Decimal, ContentType.DOUBLE), DoubleReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Decimal32, ContentType.DOUBLE), DoubleReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Decimal64, ContentType.DOUBLE), DoubleReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Decimal128, ContentType.DOUBLE), DoubleReader::new);
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Decimal256, ContentType.DOUBLE), DoubleReader::new);

    // from Date to LocalDate
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Date, ContentType.OBJECT), LocalDateReader::new);
    // Date and Date32 both produce LocalDate values and register under OBJECT, because no
    // dedicated date content type is used here.
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.Date32, ContentType.OBJECT), LocalDateReader::new);

    // from string to string
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.String, ContentType.STRING), StringReader::new);
    // FixedString shares StringReader with String, so padding, if any, is left to that reader.
    READERS_REGISTRY.put(
        new Pair<>(ClickHouseDataType.FixedString, ContentType.STRING), StringReader::new);
  }

  /**
   * Resolve the most specific reader to be used for a stream of formated values coming from
   * clickhouse.
   *
   * @param column The column that determines which data we are reading
   * @param localType The output local field type (corresponding to what will be actually used in
   *     headers)
   * @param index The position of this field in the streamed values coming from clickhouse
   * @return A reader able to read clickhouse streamed values
   */
  public static ASingleColumnReader resolveBaseReader(
      ClickHouseColumn column, IFieldType localType, int index) {
    // The content type is used only for the registry lookup below; the array branch reads it again
    // itself.
    final ContentType contentType = localType.getContentType();
    final ClickHouseDataType externalFieldType = column.getDataType();

    // DateTime columns are resolved apart, according to the local data class
    if (externalFieldType == ClickHouseDataType.DateTime
        || externalFieldType == ClickHouseDataType.DateTime32
        || externalFieldType == ClickHouseDataType.DateTime64) {
      // This check comes before the registry lookup because the registry holds no DateTime keys,
      // and the reader choice depends on the local data class rather than the content type.
      return resolveDateTimeReader(localType, index, column.getColumnName());
    }

    // Without this branch an Array column would find no registry entry and silently get
    // ObjectReader instead of a typed array reader or an error.
    if (externalFieldType == ClickHouseDataType.Array) {
      return resolveArrayReader(column, localType, index);
    }

    // A fresh Pair serves as the lookup key, so a match requires Pair to compare equal by its two
    // components.
    final IReaderProvider readerProvider =
        READERS_REGISTRY.get(new Pair<>(externalFieldType, contentType));

    // An unmatched pair is not an error. For example, an Int32 column with a LONG field returns
    // ObjectReader, and no narrowing log is written.
    if (null == readerProvider) {
      return new ObjectReader(index, column.getColumnName());
    }

    // Logging runs only once a provider has been found, so fallback readers are never reported as
    // narrowing.
    logInfoIfNarrowing(externalFieldType, contentType, column.getColumnName());

    // Each call builds a new reader bound to this column's index in the stream and to its name.
    return readerProvider.createReader(index, column.getColumnName());
  }

  private static ASingleColumnReader resolveDateTimeReader(
      IFieldType localType, int position, String columnName) {
    // The data class is compared for exact equality, so any class other than Instant or
    // ZonedDateTime falls through to ObjectReader.
    Class<?> javaClass = localType.getDataClass();

    if (javaClass.equals(Instant.class)) {
      return new InstantReader(position, columnName);
    } else if (javaClass.equals(ZonedDateTime.class)) {
      return new ZonedDateTimeReader(position, columnName);
    } else {
      return new ObjectReader(position, columnName);
    }
  }

  private static ASingleColumnReader resolveArrayReader(
      ClickHouseColumn column, IFieldType localType, int position) {
    final ContentType contentType = localType.getContentType();
    // Only one level of array is supported. For example, Array(Array(Int32)) has nested level 2
    // and is rejected here, while Array(Int32) has level 1 and continues.
    if (column.getArrayNestedLevel() > 1) {
      // no reader covers nested arrays
      throw new IxdaRoRuntimeException("No reader has been implemented for nested arrays");
    }

    ASingleColumnReader reader;
    // Only the seven array content types are accepted; the numeric ones inspect the element type
    // through their own helpers.
    switch (contentType) {
      case INTEGER_ARRAY:
        reader = resolveIntArrayReader(position, column);
        break;
      case LONG_ARRAY:
        reader = resolveLongArrayReader(position, column);
        break;
      case FLOAT_ARRAY:
        reader = resolveFloatArrayReader(position, column);
        break;
      case DOUBLE_ARRAY:
        reader = resolveDoubleArrayReader(position, column);
        break;
      case BOOLEAN_ARRAY:
        // Boolean and string arrays get a single reader each, without any check of the element
        // type.
        reader = new BooleanArrayReader(position, column.getColumnName());
        break;
      case STRING_ARRAY:
        reader = new StringArrayReader(position, column.getColumnName());
        break;
      case OBJECT_ARRAY:
        // The generic OBJECT_ARRAY case is specialised only when the element's object class is
        // LocalDate, for example Array(Date); any other element type gets ObjectArrayReader.
        reader =
            column.getArrayBaseColumn().getDataType().getObjectClass().equals(LocalDate.class)
                ? new LocalDateArrayReader(position, column.getColumnName())
                : new ObjectArrayReader(position, column.getColumnName());
        break;
      default:
        // Unlike the scalar path, an Array column paired with a non-array content type fails
        // immediately rather than falling back to a generic reader.
        throw new IxdaRoRuntimeException(
            "Can not find reader compatible with external type "
                + column.getOriginalTypeName()
                + " and local type "
                + localType
                + " for column "
                + column.getColumnName());
    }
    return reader;
  }

  private static ASingleColumnReader resolveIntArrayReader(int position, ClickHouseColumn column) {
    // The choice is made on the element type's wider primitive class. resolveDoubleArrayReader
    // uses getPrimitiveClass instead.
    Class<?> primitiveClass = column.getArrayBaseColumn().getDataType().getWiderPrimitiveClass();

    // The byte and int readers receive the primitive-array flag, while the short reader does not
    // take one.
    if (primitiveClass.equals(byte.class)) {
      return new IntArrayFromByteArrayReader(
          position, column.getColumnName(), isPrimitiveArray(column));
    } else if (primitiveClass.equals(short.class)) {
      return new IntArrayFromShortArrayReader(position, column.getColumnName());
    } else if (primitiveClass.equals(int.class)) {
      return new IntArrayReader(position, column.getColumnName(), isPrimitiveArray(column));
    } else if (primitiveClass.equals(long.class)) {
      // A long element that is unsigned is read as a BigInteger array, and a signed long element
      // as a long array. Both paths narrow to int and log that at info level, unlike the fine
      // level used for scalars.
      if (isUnsignedLong(column.getArrayBaseColumn().getDataType())) {
        DatabaseLoggerConstants.QUERY_HANDLING_LOGGER.info(
            "Reader will narrow type from BigInteger[] to int[] for column "
                + column.getColumnName());
        return new IntArrayFromBigIntegerArrayReader(position, column.getColumnName());
      } else {
        DatabaseLoggerConstants.QUERY_HANDLING_LOGGER.info(
            "Reader will narrow type from long[] to int[] for column " + column.getColumnName());
        return new IntArrayFromLongArrayReader(
            position, column.getColumnName(), isPrimitiveArray(column));
      }
    } else if (primitiveClass.equals(BigInteger.class)) {
      return new IntArrayFromBigIntegerArrayReader(position, column.getColumnName());
    } else {
      // Any element class other than byte, short, int, long or BigInteger, for example float, ends
      // resolution with this exception.
      throw new IxdaRoRuntimeException(
          READER_CLICKHOUSE
              + column.getOriginalTypeName()
              + WITH_PRIMITIVE
              + primitiveClass
              + " for column "
              + column.getColumnName()
              + " was expecting primitive byte, short, int or long");
    }
  }

  /**
   * Returns true when the array element is not nullable. For Array(Nullable(Int32)) it returns
   * false, so the reader is told to expect boxed, possibly null elements.
   */
  private static boolean isPrimitiveArray(ClickHouseColumn column) {
    return !column.getArrayBaseColumn().isNullable();
  }

  private static ASingleColumnReader resolveLongArrayReader(int position, ClickHouseColumn column) {
    Class<?> primitiveClass = column.getArrayBaseColumn().getDataType().getWiderPrimitiveClass();

    if (primitiveClass.equals(byte.class)) {
      return new LongArrayFromByteArrayReader(
          position, column.getColumnName(), isPrimitiveArray(column));
    } else if (primitiveClass.equals(short.class)) {
      // As in the int case, the short-element reader takes no primitive-array flag.
      return new LongArrayFromShortArrayReader(position, column.getColumnName());
    } else if (primitiveClass.equals(int.class)) {
      return new LongArrayFromIntArrayReader(
          position, column.getColumnName(), isPrimitiveArray(column));
    } else if (primitiveClass.equals(long.class)) {
      // Unsigned long elements go through the BigInteger reader, and this branch writes no
      // narrowing log.
      if (isUnsignedLong(column.getArrayBaseColumn().getDataType())) {
        return new LongArrayFromBigIntegerArrayReader(position, column.getColumnName());
      } else {
        return new LongArrayReader(position, column.getColumnName(), isPrimitiveArray(column));
      }
    } else if (primitiveClass.equals(BigInteger.class)) {
      return new LongArrayFromBigIntegerArrayReader(position, column.getColumnName());
    } else {
      throw new IxdaRoRuntimeException(
          READER_CLICKHOUSE
              + column.getOriginalTypeName()
              + WITH_PRIMITIVE
              + primitiveClass
              + " for column "
              + column.getColumnName()
              + " was expecting byte, short, int, long or BigInteger");
    }
  }

  private static boolean isUnsignedLong(ClickHouseDataType chDataType) {
    // Both conditions must hold: the primitive class must be exactly long and the type must be
    // unsigned. A signed long type, or an unsigned type with any other primitive class, returns
    // false.
    return chDataType.getPrimitiveClass().equals(long.class) && !chDataType.isSigned();
  }

  private static ASingleColumnReader resolveFloatArrayReader(int position, ClickHouseColumn column) {
    Class<?> primitiveClass = column.getArrayBaseColumn().getDataType().getWiderPrimitiveClass();
    // Float elements are read directly. Double elements are narrowed to float, and that is logged
    // at info level.
    if (primitiveClass.equals(float.class)) {
      return new FloatArrayReader(position, column.getColumnName());
    } else if (primitiveClass.equals(double.class)) {
      DatabaseLoggerConstants.QUERY_HANDLING_LOGGER.info(
          "Reader will narrow type from double[] to float[] for column " + column.getColumnName());
      return new FloatArrayFromDoubleArrayReader(position, column.getColumnName());
    } else {
      // Decimal or integer elements reach this exception, because only float and double are
      // accepted for a FLOAT_ARRAY field.
      throw new IxdaRoRuntimeException(
          READER_CLICKHOUSE
              + column.getOriginalTypeName()
              + WITH_PRIMITIVE
              + primitiveClass
              + " for column "
              + column.getColumnName()
              + " was expecting float or double");
    }
  }

  private static ASingleColumnReader resolveDoubleArrayReader(
      int position, ClickHouseColumn column) {
    // Uses getPrimitiveClass rather than the wider class, and accepts BigDecimal so that Decimal
    // element types can be read into double arrays.
    Class<?> primitiveClass = column.getArrayBaseColumn().getDataType().getPrimitiveClass();
    if (primitiveClass.equals(float.class)) {
      return new DoubleArrayFromFloatArrayReader(position, column.getColumnName());
    } else if (primitiveClass.equals(double.class)) {
      return new DoubleArrayReader(position, column.getColumnName());
    } else if (primitiveClass.equals(BigDecimal.class)) {
      return new DoubleArrayFromBigDecimalArrayReader(position, column.getColumnName());
    } else {
      throw new IxdaRoRuntimeException(
          READER_CLICKHOUSE
              + column.getOriginalTypeName()
              + WITH_PRIMITIVE
              + primitiveClass
              + " for column "
              + column.getColumnName()
              + " was expecting float, double or BigDecimal");
    }
  }

  /**
   * Logs when the reader narrows the external type to the local one.
   *
   * @param externalFieldType the clickhouse type of the column
   * @param contentType the local content type
   * @param columnName the name of the column we are currently operating in
   */
  private static void logInfoIfNarrowing(
      final ClickHouseDataType externalFieldType,
      final ContentType contentType,
      final String columnName) {
    // The message is supplied lazily, so the string is built only when fine logging is enabled. At
    // most one of the two checks can match for a given call, because they require different
    // content types.
    if (externalFieldType.getPrimitiveClass() == double.class && contentType == ContentType.FLOAT) {
      DatabaseLoggerConstants.QUERY_HANDLING_LOGGER.fine(
          () ->
              "Reader will narrow type from double to float for column "
                  + columnName);
    }

    // Fires for any registered INTEGER pair whose ClickHouse type has long as its primitive class,
    // such as the long-to-int group in the registry.
    if (externalFieldType.getPrimitiveClass() == long.class
        && contentType == ContentType.INTEGER) {
      DatabaseLoggerConstants.QUERY_HANDLING_LOGGER.fine(
          () ->
              "Reader will narrow type from long to int for column "
                  + columnName);
    }
  }
}
