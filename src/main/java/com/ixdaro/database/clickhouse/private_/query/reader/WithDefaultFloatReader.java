package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.ixdaro.database.clickhouse.internal.query.reader.IClickhouseRecordReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

/**
 * A float reader that takes a default value if the read column has no value.
 */
public class WithDefaultFloatReader implements IClickhouseRecordReader {

  /** Wrapped reader. */
  private final ASingleColumnReader floatReader;
  /** Default value if the read column has no value. */
  private final float defaultValue;

  /**
   * Creates a float reader that takes a default value if the read column has no value.
   *
   * @param floatReader wrapped reader
   * @param defaultValue default value
   */
  public WithDefaultFloatReader(final ASingleColumnReader floatReader, float defaultValue) {
    this.floatReader = floatReader;
    this.defaultValue = defaultValue;
  }

  @Override
  public float readFloat(final ClickHouseBinaryFormatReader clickhouseReader) {
    // The presence test and the read use the same index from the wrapped reader. An absent value
    // returns the default and never reaches the wrapped reader.
    if (clickhouseReader.hasValue(floatReader.getIndex())) {
      return floatReader.readFloat(clickhouseReader);
    } else {
      return defaultValue;
    }
  }

  @Override
  public Object read(final ClickHouseBinaryFormatReader clickhouseReader) {
    // Boxes the primitive result, so an absent column still gives a non-null Float.
    return readFloat(clickhouseReader);
  }

  @Override
  public UnsupportedOperationException createUnsupportedOperationException(
      final String typeString,
      final ClickHouseBinaryFormatReader response) {
    // Delegated to the wrapped reader, which owns the column being read.
    return floatReader.createUnsupportedOperationException(typeString, response);
  }
}
