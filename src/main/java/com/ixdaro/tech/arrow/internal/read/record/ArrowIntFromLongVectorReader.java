package com.ixdaro.tech.arrow.internal.read.record;

import org.apache.arrow.vector.BigIntVector;

/**
 * {@link com.ixdaro.tech.records.api.IRecordReader} from a {@link BigIntVector}.
 *
 * <p>NB: throws an exception if the value if the integer is lost after cast.
 */
public class ArrowIntFromLongVectorReader extends ArrowVectorReader {

  protected final BigIntVector vector;

  public ArrowIntFromLongVectorReader(final BigIntVector vector) {
    this.vector = vector;
  }

  @Override
  protected BigIntVector getUnderlyingVector() {
    return vector;
  }

  @Override
  public int readInt(final int position) {
    // toIntExact throws ArithmeticException for values outside the int range, e.g. 2_147_483_648L,
    // rather than wrapping.
    final long value = vector.get(position);
    return Math.toIntExact(value);
  }
}
