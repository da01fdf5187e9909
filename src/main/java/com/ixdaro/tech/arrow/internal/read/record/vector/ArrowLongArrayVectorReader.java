/*
 * Turns one row of an Arrow list column into a long vector. The arguments first and size give the
 * row's slice of the inner values vector, and that slice is copied into a new array.
 */
package com.ixdaro.tech.arrow.internal.read.record.vector;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.complex.ListVector;

/**
 * Reads an Arrow list of {@code long} values as a vector.
 */
public class ArrowLongArrayVectorReader extends AArrayArrowVectorReader<BigIntVector> {

  public ArrowLongArrayVectorReader(final ListVector vector, final BigIntVector innerVector) {
    super(vector, innerVector);
  }

  @Override
  protected IVector createVector(final int first, final int size) {
    final long[] data = new long[size];
    for (int i = 0; i < size; i++) {
      // Reading copies the values into a new array; for first 0 and size 3, inner positions 0, 1
      // and 2 become elements 0, 1 and 2.
      data[i] = this.innerVector.get(first + i);
    }
    return ArrayVectorUtils.longVector(data);
  }
}
