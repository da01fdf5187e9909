package com.ixdaro.tech.arrow.internal.read.record;

import org.apache.arrow.vector.FieldVector;

/**
 * {@link com.ixdaro.tech.chunks.api.arrays.IPositionalReader} from any {@link
 * org.apache.arrow.vector.FieldVector}
 */
public class ArrowObjectVectorReader extends ArrowVectorReader {

  /** Underlying {@link FieldVector}. */
  protected final FieldVector vector;

  /**
   * Builds an {@link ArrowObjectVectorReader} from a {@link FieldVector}.
   *
   * @param vector {@link FieldVector} from which read {@link Object} values.
   */
  public ArrowObjectVectorReader(final FieldVector vector) {
    this.vector = vector;
  }

  /**
   * Only read and isNull work on this reader. read returns whatever getObject gives for the
   * vector's type, and the primitive reads throw.
   */
  @Override
  protected FieldVector getUnderlyingVector() {
    return this.vector;
  }
}
