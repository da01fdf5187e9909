package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.ixdaro.database.clickhouse.internal.query.reader.IClickhouseRecordReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

/**
 * A boolean reader that takes a default value if the read column has no value.
 */
public class WithDefaultBooleanReader implements IClickhouseRecordReader {

  /** Wrapped reader. */
  private final ASingleColumnReader booleanReader;
  /** Default value if the read column has no value. */
  private final boolean defaultValue;

  /**
   * Creates a boolean reader that takes a default value if the read column has no value.
   *
   * @param booleanReader wrapped reader
   * @param defaultValue default value
   */
  public WithDefaultBooleanReader(ASingleColumnReader booleanReader, boolean defaultValue) {
    this.booleanReader = booleanReader;
    this.defaultValue = defaultValue;
  }

  @Override
  public boolean readBoolean(final ClickHouseBinaryFormatReader clickhouseReader) {
    // Presence is checked at the wrapped reader's own column index, so an absent value becomes the
    // default before the wrapped reader tries to decode it.
    if (clickhouseReader.hasValue(booleanReader.getIndex())) {
      return booleanReader.readBoolean(clickhouseReader);
    } else {
      return defaultValue;
    }
  }

  @Override
  public Object read(final ClickHouseBinaryFormatReader clickhouseReader) {
    // Boxes the primitive result, so this never returns null, even when the column has no value.
    return readBoolean(clickhouseReader);
  }

  @Override
  public UnsupportedOperationException createUnsupportedOperationException(
      final String typeString,
      final ClickHouseBinaryFormatReader response) {
    // Delegated to the wrapped reader, which owns the column being read.
    return booleanReader.createUnsupportedOperationException(typeString, response);
  }
}
