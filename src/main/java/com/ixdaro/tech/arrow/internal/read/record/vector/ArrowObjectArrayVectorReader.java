/*
 * Turns one row of an Arrow list column of any element type into an object vector. The arguments
 * first and size give the row's slice of the list's data vector.
 */
package com.ixdaro.tech.arrow.internal.read.record.vector;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.complex.ListVector;

/**
 * Reads an Arrow list of any values as a vector of objects.
 */
public class ArrowObjectArrayVectorReader extends AArrayArrowVectorReader<FieldVector> {

  public ArrowObjectArrayVectorReader(final ListVector vector) {
    // The list's own data vector serves as the inner vector, so no separately typed inner vector
    // is needed.
    super(vector, vector.getDataVector());
  }

  @Override
  protected IVector createVector(final int first, final int size) {
    final Object[] data = new Object[size];
    for (int i = 0; i < size; i++) {
      // Arrow's getObject returns null for a null element, so null elements come through as null
      // entries.
      data[i] = this.innerVector.getObject(first + i);
    }
    return ArrayVectorUtils.objectVector(data);
  }
}
