package com.ixdaro.tech.arrow.internal.read.record.vector;

import com.ixdaro.tech.arrow.internal.read.record.ArrowStringVectorReader;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.complex.ListVector;

/**
 * {@link AArrayArrowVectorReader} for {@link ListVector} on top of a {@link VarCharVector}.
 *
 * For each position in the ListVector, an ObjectVector is read and returned.
 */
public class ArrowStringArrayVectorReader extends AArrayArrowVectorReader<VarCharVector> {

  /**
   * Constructor.
   *
   * @param vector Arrow vector from which values are read.
   * @param innerVector Arrow Vector underlying the vector
   */
  public ArrowStringArrayVectorReader(final ListVector vector, final VarCharVector innerVector) {
    super(vector, innerVector);
  }

  @Override
  protected IVector createVector(final int first, final int size) {
    final String[] data = new String[size];
    for (int i = 0; i < size; i++) {
      // This is the inner vector's position, offset by the list entry's start. It is not the list
      // position.
      final int position = first + i;
      // Elements are filled in inner-vector order, so the array keeps the order of the list entry.
      data[i] = ArrowStringVectorReader.readString(this.innerVector, position);
    }
    return ArrayVectorUtils.objectVector((Object[]) data);
  }

}
