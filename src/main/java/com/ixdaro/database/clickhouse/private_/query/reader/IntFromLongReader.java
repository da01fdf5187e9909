/*
 * Reads a 64-bit column and returns it as an int. It delegates to a LongReader on the same index
 * and name, then narrows the result with an exact range check.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

public class IntFromLongReader extends ASingleColumnReader {
  private final LongReader longReader;

  public IntFromLongReader(int index, String name) {
    super(index, name);
    this.longReader = new LongReader(index, name);
  }

  @Override
  public int readInt(ClickHouseBinaryFormatReader reader) {
    final long longValue = longReader.readLong(reader);
    // A value outside the int range, such as 2147483648L, raises ArithmeticException rather than
    // wrapping.
    return Math.toIntExact(longValue);
  }

  @Override
  public Object read(ClickHouseBinaryFormatReader reader) {
    // Boxes the checked int as an Integer, so callers of the object path get the same range check.
    return readInt(reader);
  }
}
