/*
 * Reads an int array column into an int vector, either from the reader's int[] or from a list of
 * boxed Integers. isPrimitiveArray is handed to the base class unchanged.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

import java.util.List;

/**
 * Reads an array of ints. Returns an int vector.
 */
public class IntArrayReader extends AArrayReader<Integer> {

  public IntArrayReader(int index, String name, boolean isPrimitiveArray) {
    super(index, name, isPrimitiveArray);
  }

  @Override
  protected final IVector createPrimitiveArray(ClickHouseBinaryFormatReader reader) {
    // The int[] returned by getIntArray goes straight to intVector, with no copy made element by
    // element here.
    return ArrayVectorUtils.intVector(reader.getIntArray(getIndex()));
  }

  @Override
  protected IVector createArray(List<Integer> listValues) {
    // A null element in the list throws NullPointerException when it is unboxed.
    return ArrayVectorUtils.intVector(listValues.stream().mapToInt(Integer::intValue).toArray());
  }
}
