package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.ixdaro.database.clickhouse.internal.query.reader.IClickhouseRecordReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

/**
 * An int reader that takes a default value if the read column has no value.
 */
public class WithDefaultIntReader implements IClickhouseRecordReader {

  /** Wrapped reader. */
  private final ASingleColumnReader intReader;
  /** Default value if the read column has no value. */
  private final int defaultValue;

  /**
   * Creates a wrapper returning a default value if the read column has no value.
   *
   * @param intReader wrapped reader
   * @param defaultValue default value
   */
  public WithDefaultIntReader(ASingleColumnReader intReader, int defaultValue) {
    this.intReader = intReader;
    this.defaultValue = defaultValue;
  }

  @Override
  public int readInt(final ClickHouseBinaryFormatReader clickhouseReader) {
    // The presence test uses the wrapped reader's index, so the default stands in for an absent
    // value and the wrapped reader is only called when a value exists.
    if (clickhouseReader.hasValue(intReader.getIndex())) {
      return intReader.readInt(clickhouseReader);
    } else {
      return defaultValue;
    }
  }

  @Override
  public Object read(final ClickHouseBinaryFormatReader clickhouseReader) {
    // Boxes the primitive result, so an absent column still gives a non-null Integer.
    return readInt(clickhouseReader);
  }

  @Override
  public UnsupportedOperationException createUnsupportedOperationException(
      final String typeString,
      final ClickHouseBinaryFormatReader response) {
    // Delegated to the wrapped reader, which owns the column.
    return intReader.createUnsupportedOperationException(typeString, response);
  }
}
