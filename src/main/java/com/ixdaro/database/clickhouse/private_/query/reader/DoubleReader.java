/*
 * Reads a double column at the reader's index. read boxes the primitive from readDouble, so the
 * typed and generic paths return the same number.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

/** IRecordReader of a single double field. */
public class DoubleReader extends ASingleColumnReader {

  public DoubleReader(int index, String name) {
    super(index, name);
  }

  @Override
  public double readDouble(final ClickHouseBinaryFormatReader clickhouseReader) {
    return clickhouseReader.getDouble(getIndex());
  }

  @Override
  public Object read(final ClickHouseBinaryFormatReader clickhouseReader) {
    return readDouble(clickhouseReader);
  }
}
