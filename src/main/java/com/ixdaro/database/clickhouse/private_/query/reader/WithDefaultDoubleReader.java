package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.ixdaro.database.clickhouse.internal.query.reader.IClickhouseRecordReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

/**
 * A double reader that takes a default value if the read column has no value.
 */
public class WithDefaultDoubleReader implements IClickhouseRecordReader {

  /** Wrapped reader. */
  private final ASingleColumnReader doubleReader;
  /** Default value if the read column has no value. */
  private final double defaultValue;

  /**
   * Creates a double reader that takes a default value if the read column has no value.
   *
   * @param doubleReader wrapped reader
   * @param defaultValue default value
   */
  public WithDefaultDoubleReader(ASingleColumnReader doubleReader, double defaultValue) {
    this.doubleReader = doubleReader;
    this.defaultValue = defaultValue;
  }

  @Override
  public double readDouble(final ClickHouseBinaryFormatReader clickhouseReader) {
    // The column index comes from the wrapped reader, so both always look at the same column. An
    // absent value yields the default without calling the wrapped reader.
    if (clickhouseReader.hasValue(doubleReader.getIndex())) {
      return doubleReader.readDouble(clickhouseReader);
    } else {
      return defaultValue;
    }
  }

  @Override
  public Object read(final ClickHouseBinaryFormatReader clickhouseReader) {
    // Boxes the primitive result, so an absent column still gives a non-null Double.
    return readDouble(clickhouseReader);
  }

  @Override
  public UnsupportedOperationException createUnsupportedOperationException(
      final String typeString,
      final ClickHouseBinaryFormatReader response) {
    // Delegated to the wrapped reader, which owns the column being read.
    return doubleReader.createUnsupportedOperationException(typeString, response);
  }
}
