/*
 * Reads a native boolean column through getBoolean on the reader's column index. read boxes the
 * result of readBoolean, so typed and generic access return the same value.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

/** IRecordReader of a single boolean field. */
public class BooleanReader extends ASingleColumnReader {

  public BooleanReader(int index, String name) {
    super(index, name);
  }

  @Override
  public boolean readBoolean(final ClickHouseBinaryFormatReader clickhouseReader) {
    return clickhouseReader.getBoolean(getIndex());
  }

  @Override
  public Object read(final ClickHouseBinaryFormatReader clickhouseReader) {
    return readBoolean(clickhouseReader);
  }
}
