package com.ixdaro.tech.arrow.internal.read.record;

import org.apache.arrow.vector.BitVector;

/**
 * {@link com.ixdaro.tech.chunks.api.arrays.IPositionalReader} from a {@link
 * org.apache.arrow.vector.BitVector}.
 */
public class ArrowBooleanVectorReader extends ArrowVectorReader {

  /** Underlying {@link BitVector}. */
  protected final BitVector vector;

  /**
   * Builds an {@link ArrowBooleanVectorReader} from a {@link BitVector}.
   *
   * @param vector {@link BitVector} from which read boolean values.
   */
  public ArrowBooleanVectorReader(final BitVector vector) {
    this.vector = vector;
  }

  @Override
  protected BitVector getUnderlyingVector() {
    return this.vector;
  }

  /**
   * Any non-zero bit reads as true. Nulls are not told apart here; isNull reports them from the
   * same vector.
   */
  @Override
  public boolean readBoolean(final int position) {
    return this.vector.get(position) != 0;
  }
}
