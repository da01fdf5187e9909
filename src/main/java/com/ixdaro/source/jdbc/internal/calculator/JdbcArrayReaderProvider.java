/*
 * Maps each pair of array wrapper format and element content type to the reader that turns such a
 * column value into a vector. The table is filled once in the static initializer and then only
 * read by tryRetrieve, so any newly supported combination must be registered there. Lookups that
 * match no entry return null.
 */
package com.ixdaro.source.jdbc.internal.calculator;

import com.ixdaro.source.jdbc.api.calculator.VectorColumnCalculatorFactory.ResultSetArrayFormat;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.jdbc.internal.read.IJdbcArrayToVectorReader;
import com.ixdaro.tech.jdbc.internal.read.JdbcDoubleArrayReader;
import com.ixdaro.tech.jdbc.internal.read.JdbcFloatArrayReader;
import com.ixdaro.tech.jdbc.internal.read.JdbcIntegerArrayReader;
import com.ixdaro.tech.jdbc.internal.read.JdbcLongArrayReader;
import com.ixdaro.tech.jdbc.internal.read.JdbcReaderUtils;
import com.ixdaro.tech.jdbc.internal.read.JsonDoubleArrayReader;
import com.ixdaro.tech.jdbc.internal.read.JsonFloatArrayReader;
import com.ixdaro.tech.jdbc.internal.read.JsonIntegerArrayReader;
import com.ixdaro.tech.jdbc.internal.read.JsonLongArrayReader;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Reference repository to retrieve a {@link IJdbcArrayToVectorReader} from the format of the array.
 */
public final class JdbcArrayReaderProvider {

  /**
   * Only static members are used, so the constructor is private to block instantiation.
   */
  private JdbcArrayReaderProvider() {
  }

  /**
   * Key : type of the result array in the result SET.
   * Value : reader converting the array to a vector.
   */
  private static final Map<
      Pair<ResultSetArrayFormat, ContentType>, IJdbcArrayToVectorReader>
      FACTORIES = new HashMap<>();

  static {

    // JDBC array readers are built with the THROW option, which selects what happens when an array
    // holds only nulls; the JSON readers below take no such option.
    FACTORIES.put(
        new Pair<>(ResultSetArrayFormat.JDBC_ARRAY, ContentType.DOUBLE_ARRAY),
        new JdbcDoubleArrayReader(JdbcReaderUtils.ArrayWithOnlyNullBehavior.THROW));
    FACTORIES.put(
        new Pair<>(ResultSetArrayFormat.JDBC_ARRAY, ContentType.FLOAT_ARRAY),
        new JdbcFloatArrayReader(JdbcReaderUtils.ArrayWithOnlyNullBehavior.THROW));
    FACTORIES.put(
        new Pair<>(ResultSetArrayFormat.JDBC_ARRAY, ContentType.INTEGER_ARRAY),
        new JdbcIntegerArrayReader(JdbcReaderUtils.ArrayWithOnlyNullBehavior.THROW));
    FACTORIES.put(
        new Pair<>(ResultSetArrayFormat.JDBC_ARRAY, ContentType.LONG_ARRAY),
        new JdbcLongArrayReader(JdbcReaderUtils.ArrayWithOnlyNullBehavior.THROW));

    // json
    FACTORIES.put(
        new Pair<>(ResultSetArrayFormat.JSON, ContentType.DOUBLE_ARRAY),
        new JsonDoubleArrayReader());
    // Each JSON reader is registered under the same element types as its JDBC counterpart, so the
    // two formats cover the same four content types.
    FACTORIES.put(
        new Pair<>(ResultSetArrayFormat.JSON, ContentType.FLOAT_ARRAY),
        new JsonFloatArrayReader());
    FACTORIES.put(
        new Pair<>(ResultSetArrayFormat.JSON, ContentType.INTEGER_ARRAY),
        new JsonIntegerArrayReader());
    FACTORIES.put(
        new Pair<>(ResultSetArrayFormat.JSON, ContentType.LONG_ARRAY),
        new JsonLongArrayReader());
  }

  @Nullable
  public static IJdbcArrayToVectorReader tryRetrieve(
      ResultSetArrayFormat resultWrapperFormat,
      ContentType resultElementFormat) {
    // A fresh Pair is built per call, so lookup depends on the key's equality and hashing rather
    // than identity; any combination not registered above, such as a non-array content type,
    // yields null.
    return FACTORIES.get(new Pair<>(resultWrapperFormat, resultElementFormat));
  }
}
