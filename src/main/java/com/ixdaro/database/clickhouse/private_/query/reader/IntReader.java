/*
 * Reads one column as an int through getInteger. read boxes that same value, so the object path
 * and the primitive path share one getter.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

/**
 * Reads int.
 *
 */
public class IntReader extends ASingleColumnReader {
  public IntReader(int index, String name) {
    super(index, name);
  }

  @Override
  public int readInt(ClickHouseBinaryFormatReader reader) {
    return reader.getInteger(getIndex());
  }

  @Override
  public Object read(ClickHouseBinaryFormatReader reader) {
    // Delegating to readInt keeps both paths on the same column index and the same conversion.
    return readInt(reader);
  }
}
