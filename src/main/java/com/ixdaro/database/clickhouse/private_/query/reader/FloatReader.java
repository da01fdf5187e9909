/*
 * Reads a float column at the reader's index. read boxes the primitive from readFloat, so the
 * typed and generic paths return the same value.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

/** IRecordReader of a single float field. */
public class FloatReader extends ASingleColumnReader {

  public FloatReader(int index, String name) {
    super(index, name);
  }

  @Override
  public float readFloat(final ClickHouseBinaryFormatReader clickhouseReader) {
    return clickhouseReader.getFloat(getIndex());
  }

  @Override
  public Object read(final ClickHouseBinaryFormatReader clickhouseReader) {
    return readFloat(clickhouseReader);
  }
}
