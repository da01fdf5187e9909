/*
 * Reads a 32-bit integer Arrow vector through the double reader interface, widening each value. A
 * null slot reads as null, and any other slot reads as a boxed double.
 */
package com.ixdaro.tech.arrow.internal.read.record;

import org.apache.arrow.vector.IntVector;

/**
 * Reads an Arrow {@link IntVector} as doubles.
 */
public class ArrowDoubleFromIntVectorReader extends ArrowVectorReader {

  protected final IntVector vector;

  public ArrowDoubleFromIntVectorReader(final IntVector vector) {
    this.vector = vector;
  }

  @Override
  protected IntVector getUnderlyingVector() {
    return this.vector;
  }

  @Override
  public Object read(final int position) {
    return this.vector.isNull(position) ? null : readDouble(position);
  }

  @Override
  public double readDouble(final int position) {
    // This method does not check for null, so callers that need nulls must go through read.
    return this.vector.get(position);
  }
}
