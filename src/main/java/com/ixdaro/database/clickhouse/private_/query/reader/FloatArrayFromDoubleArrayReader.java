package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.util.List;

/**
 * Reads an array of float from a double array. It is important to note that casting double floating point number to
 * a floating point with less bits can truncate valuable information.
 */
public class FloatArrayFromDoubleArrayReader extends AArrayReader<Double> {

  public FloatArrayFromDoubleArrayReader(int index, String name) {
    super(index, name, false);
  }

  @Override
  protected IVector createArray(List<Double> listValues) {
    // Cast to a floating-point vector with less precision
    float[] floatArray = new float[listValues.size()];
    for (int i = 0; i < listValues.size(); i ++){
      // Narrowing rounds to the nearest float. Values beyond the float range become infinity, for
      // example 1e40 gives Infinity.
      floatArray[i] = listValues.get(i).floatValue();
    }
    return ArrayVectorUtils.floatVector(
        floatArray
    );
  }
}
