package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.ixdaro.database.clickhouse.internal.query.reader.IClickhouseRecordReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

/**
 * A long reader that takes a default value if the read column has no value.
 */
public class WithDefaultLongReader implements IClickhouseRecordReader {

  /** Wrapped reader. */
  private final ASingleColumnReader longReader;
  /** Default value if the read column has no value. */
  private final long defaultValue;

  /**
   * Creates a long reader that takes a default value if the read column has no value.
   *
   * @param longReader wrapped reader
   * @param defaultValue default value
   */
  public WithDefaultLongReader(ASingleColumnReader longReader, long defaultValue) {
    this.longReader = longReader;
    this.defaultValue = defaultValue;
  }

  @Override
  public long readLong(final ClickHouseBinaryFormatReader clickhouseReader) {
    // The presence test uses the wrapped reader's index, so the default replaces an absent value
    // and the wrapped reader only reads present values.
    if (clickhouseReader.hasValue(longReader.getIndex())) {
      return longReader.readLong(clickhouseReader);
    } else {
      return defaultValue;
    }
  }

  @Override
  public Object read(final ClickHouseBinaryFormatReader clickhouseReader) {
    // Boxes the primitive result, so an absent column still gives a non-null Long.
    return readLong(clickhouseReader);
  }

  @Override
  public UnsupportedOperationException createUnsupportedOperationException(
      final String typeString,
      final ClickHouseBinaryFormatReader response) {
    // Delegated to the wrapped reader, which owns the column.
    return longReader.createUnsupportedOperationException(typeString, response);
  }
}
