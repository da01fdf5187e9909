/*
 * Reads a 64-bit integer Arrow vector through the double reader interface. A null slot reads as
 * null, and any other slot reads as a boxed double.
 */
package com.ixdaro.tech.arrow.internal.read.record;

import org.apache.arrow.vector.BigIntVector;

/**
 * Reads an Arrow {@link BigIntVector} as doubles.
 */
public class ArrowDoubleFromLongVectorReader extends ArrowVectorReader {

  protected final BigIntVector vector;

  public ArrowDoubleFromLongVectorReader(final BigIntVector vector) {
    this.vector = vector;
  }

  @Override
  protected BigIntVector getUnderlyingVector() {
    return this.vector;
  }

  @Override
  public Object read(final int position) {
    return this.vector.isNull(position) ? null : readDouble(position);
  }

  @Override
  public double readDouble(final int position) {
    // The widening from long to double is exact only up to 2^53 in magnitude. Larger values round:
    // 2^53 + 1 reads as 2^53.
    return this.vector.get(position);
  }
}
