package com.ixdaro.source.jdbc.api.calculator;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.source.jdbc.internal.calculator.IVectorColumnCalculatorFactory;
import com.ixdaro.tech.chunks.api.types.ContentType;

import jakarta.annotation.Nullable;

/** Factory in order to create {@link java.sql.ResultSet} vector column calculator. */
public final class VectorColumnCalculatorFactory {

  /**
   * Only static factory methods; never instantiated.
   */
  private VectorColumnCalculatorFactory() {}

  /**
   * How the array column is encoded in the result set. It is passed unchanged, with the content
   * type, to the factory that tries to build the calculator.
   */
  @SuppressWarnings("JavadocDeclaration")
  public enum ResultSetArrayFormat {

    /** Underlying array format is available as a {@link String} in a JSON format. */
    JSON,
    /** Underlying array format is retrieved through the {@link java.sql.Array} API. */
    JDBC_ARRAY,
  }

  /**
   * Creates a column calculator to a column of {@link ResultSetRow} rows for an array column.
   *
   * @param columnName the column name
   * @param resultSetArrayFormat the array format embedded in the {@link java.sql.ResultSet}
   * @param underlyingArrayFormat the underlying array format
   * @return the column calculator
   * @throws IllegalArgumentException if underlyingArrayFormat is not an array type or if the
   *     combination is not supported
   */
  public static IColumnCalculator<ResultSetRow> createForNativeRows(
      String columnName,
      ResultSetArrayFormat resultSetArrayFormat,
      ContentType underlyingArrayFormat) {
    // Goes through the try variant, so a non-array content type is reported before an unsupported
    // combination.
    IColumnCalculator<ResultSetRow> calc =
        tryCreateForNativeRows(columnName, resultSetArrayFormat, underlyingArrayFormat);
    // A null result means this format pair is not supported. It is turned into an exception so
    // this method never returns null.
    if (null == calc) {
      throw new IllegalArgumentException(
          "No native rows calculator found for : resultArrayFormat= "
              + resultSetArrayFormat
              + " underlyingArrayFormat= "
              + underlyingArrayFormat);
    }
    return calc;
  }

  /**
   * Try to create a column calculator to a column of {@link ResultSetRow} rows for an array column.
   *
   * @param columnName the column name
   * @param resultSetArrayFormat the array format embedded in the {@link java.sql.ResultSet}
   * @param underlyingArrayFormat the underlying array format
   * @return the column calculator, or {@code null} if the combination is not supported
   * @throws IllegalArgumentException if underlyingArrayFormat is not an array type
   */
  @Nullable
  public static IColumnCalculator<ResultSetRow> tryCreateForNativeRows(
      String columnName,
      ResultSetArrayFormat resultSetArrayFormat,
      ContentType underlyingArrayFormat) {
    // Checked before delegating, so a non-array content type fails with this message and never
    // reaches the factory.
    checkUnderlyingArrayFormat(underlyingArrayFormat);
    // Returns null for an unsupported combination; the caller decides whether that is an error.
    return IVectorColumnCalculatorFactory.NATIVE_ROWS_FACTORY.tryCreate(
        columnName, resultSetArrayFormat, underlyingArrayFormat);
  }

  /**
   * Creates a column calculator to a column of {@code Object[]} rows for an array column.
   *
   * @param columnName the column name
   * @param resultSetArrayFormat the array format embedded in the {@link java.sql.ResultSet}
   * @param underlyingArrayFormat the underlying array format
   * @return the column calculator
   * @throws IllegalArgumentException if underlyingArrayFormat is not an array type or if the
   *     combination is not supported
   */
  public static IColumnCalculator<Object[]> createForArrayRows(
      String columnName,
      ResultSetArrayFormat resultSetArrayFormat,
      ContentType underlyingArrayFormat) {
    IColumnCalculator<Object[]> calc =
        tryCreateForArrayRows(columnName, resultSetArrayFormat, underlyingArrayFormat);
    if (null == calc) {
      throw new IllegalArgumentException(
          "No array rows calculator found for : resultArrayFormat= "
              + resultSetArrayFormat
              + " underlyingArrayFormat= "
              + underlyingArrayFormat);
    }
    return calc;
  }

  /**
   * Tries to create a column calculator to a column of {@code Object[]} rows for an array column.
   *
   * @param columnName the column name
   * @param resultSetArrayFormat the array format embedded in the {@link java.sql.ResultSet}
   * @param underlyingArrayFormat the underlying array format
   * @return the column calculator, or {@code null} if the combination is not supported
   * @throws IllegalArgumentException if underlyingArrayFormat is not an array type
   */
  @Nullable
  public static IColumnCalculator<Object[]> tryCreateForArrayRows(
      String columnName,
      ResultSetArrayFormat resultSetArrayFormat,
      ContentType underlyingArrayFormat) {
    checkUnderlyingArrayFormat(underlyingArrayFormat);
    // Same check and delegation as the native-rows variant, but through the factory for Object[]
    // rows.
    return IVectorColumnCalculatorFactory.ARRAYS_ROWS_FACTORY.tryCreate(
        columnName, resultSetArrayFormat, underlyingArrayFormat);
  }

  private static void checkUnderlyingArrayFormat(ContentType underlyingArrayFormat) {
    // Only array content types pass, for example DOUBLE_ARRAY. A null argument throws
    // NullPointerException here.
    if (!underlyingArrayFormat.isArray()) {
      throw new IllegalArgumentException(
          "Underlying array format must be an array ( like "
              + "ContentType.DOUBLE_ARRAY)"
              + " : underlyingArrayFormat= "
              + underlyingArrayFormat);
    }
  }
}
