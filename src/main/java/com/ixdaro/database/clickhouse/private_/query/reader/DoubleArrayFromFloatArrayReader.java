/*
 * Reads a float array into a double vector by widening each element. Every float converts to
 * double exactly, so no value changes.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.util.List;

/** Reads an array of float as a double array */
public class DoubleArrayFromFloatArrayReader extends AArrayReader<Float> {

  public DoubleArrayFromFloatArrayReader(int index, String name) {
    super(index, name, false);
  }

  @Override
  protected IVector createArray(List<Float> listValues) {
    return ArrayVectorUtils.doubleVector(
        listValues.stream().mapToDouble(Float::doubleValue).toArray()
    );
  }
}
