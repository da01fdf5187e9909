/*
 * Turns one row of an Arrow list column into a float vector. The arguments first and size give the
 * row's slice of the inner values vector, and that slice is copied into a new array.
 */
package com.ixdaro.tech.arrow.internal.read.record.vector;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import org.apache.arrow.vector.Float4Vector;
import org.apache.arrow.vector.complex.ListVector;

/**
 * Reads an Arrow list of {@code float} values as a vector.
 */
public class ArrowFloatArrayVectorReader extends AArrayArrowVectorReader<Float4Vector> {

  public ArrowFloatArrayVectorReader(final ListVector vector, final Float4Vector innerVector) {
    super(vector, innerVector);
  }

  @Override
  protected IVector createVector(final int first, final int size) {
    final float[] data = new float[size];
    for (int i = 0; i < size; i++) {
      // Reading copies the values into a new array; for first 4 and size 2, inner positions 4 and
      // 5 become elements 0 and 1.
      data[i] = this.innerVector.get(first + i);
    }
    return ArrayVectorUtils.floatVector(data);
  }
}
