/*
 * Reads rows of a Float8Vector as primitive doubles, while null checks and boxed reads come from
 * the base class.
 */
package com.ixdaro.tech.arrow.internal.read.record;

import org.apache.arrow.vector.Float8Vector;

/**
 * {@link com.ixdaro.tech.chunks.api.arrays.IPositionalReader} from a {@link
 * org.apache.arrow.vector.Float8Vector}.
 */
public class ArrowDoubleVectorReader extends ArrowVectorReader {

  protected final Float8Vector vector;

  public ArrowDoubleVectorReader(final Float8Vector vector) {
    this.vector = vector;
  }

  @Override
  protected Float8Vector getUnderlyingVector() {
    return this.vector;
  }

  @Override
  public double readDouble(final int position) {
    // Only readDouble is overridden here, so readLong, readInt, readFloat or readBoolean on this
    // reader throw.
    return this.vector.get(position);
  }
}
