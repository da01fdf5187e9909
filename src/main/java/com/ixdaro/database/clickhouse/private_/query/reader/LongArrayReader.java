/*
 * Reads a long array column into a long vector, either from the reader's long[] or from a list of
 * boxed Longs. isPrimitiveArray is handed to the base class unchanged.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

import java.util.List;

/**
 * Reads an array of longs. Returns a long vector.
 *
 */
public class LongArrayReader extends AArrayReader<Long> {

  public LongArrayReader(int index, String name, boolean isPrimitiveArray) {
    super(index, name, isPrimitiveArray);
  }

  @Override
  protected final IVector createPrimitiveArray(ClickHouseBinaryFormatReader reader) {
    // The long[] returned by getLongArray goes straight to longVector, with no conversion or copy
    // made element by element here.
    return ArrayVectorUtils.longVector(reader.getLongArray(getIndex()));
  }

  @Override
  protected IVector createArray(List<Long> listValues) {
    // A null element in the list throws NullPointerException when it is unboxed.
    return ArrayVectorUtils.longVector(listValues.stream().mapToLong(Long::longValue).toArray());
  }
}
