/*
 * Turns one row of an Arrow list column into an int vector. The arguments first and size give the
 * row's slice of the inner values vector, and that slice is copied into a new array.
 */
package com.ixdaro.tech.arrow.internal.read.record.vector;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import org.apache.arrow.vector.IntVector;
import org.apache.arrow.vector.complex.ListVector;

/**
 * Reads an Arrow list of {@code int} values as a vector.
 */
public class ArrowIntegerArrayVectorReader extends AArrayArrowVectorReader<IntVector> {

  public ArrowIntegerArrayVectorReader(final ListVector vector, final IntVector innerVector) {
    super(vector, innerVector);
  }

  @Override
  protected IVector createVector(final int first, final int size) {
    final int[] data = new int[size];
    for (int i = 0; i < size; i++) {
      // Reading copies the values into a new array; for first 7 and size 2, inner positions 7 and
      // 8 become elements 0 and 1.
      data[i] = this.innerVector.get(first + i);
    }
    return ArrayVectorUtils.intVector(data);
  }
}
