/*
 * Turns one row of an Arrow list column into a double vector. The arguments first and size give
 * the row's slice of the inner values vector, and that slice is copied into a new array.
 */
package com.ixdaro.tech.arrow.internal.read.record.vector;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.complex.ListVector;

/**
 * Reads an Arrow list of {@code double} values as a vector.
 */
public class ArrowDoubleArrayVectorReader extends AArrayArrowVectorReader<Float8Vector> {

  public ArrowDoubleArrayVectorReader(final ListVector vector, final Float8Vector innerVector) {
    super(vector, innerVector);
  }

  @Override
  protected IVector createVector(final int first, final int size) {
    final double[] data = new double[size];
    for (int i = 0; i < size; i++) {
      // Reading copies the values into a new array; for first 10 and size 3, inner positions 10,
      // 11 and 12 become elements 0, 1 and 2.
      data[i] = this.innerVector.get(first + i);
    }
    return ArrayVectorUtils.doubleVector(data);
  }
}
