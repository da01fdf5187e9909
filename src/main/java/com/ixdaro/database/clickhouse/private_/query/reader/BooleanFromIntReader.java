/*
 * Reads a boolean stored as an integer column: any nonzero value is true, so 2 gives true and 0
 * gives false. read boxes the result of readBoolean, so both accessors agree.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

/** IRecordReader of a single boolean field. */
public class BooleanFromIntReader extends ASingleColumnReader {

  public BooleanFromIntReader(int index, String name) {
    super(index, name);
  }

  @Override
  public boolean readBoolean(final ClickHouseBinaryFormatReader clickhouseReader) {
    return clickhouseReader.getInteger(getIndex()) != 0;
  }

  @Override
  public Object read(final ClickHouseBinaryFormatReader clickhouseReader) {
    return readBoolean(clickhouseReader);
  }
}
