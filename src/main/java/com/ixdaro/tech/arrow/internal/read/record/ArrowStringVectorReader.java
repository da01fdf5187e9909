package com.ixdaro.tech.arrow.internal.read.record;

import java.nio.charset.StandardCharsets;

import org.apache.arrow.vector.VarCharVector;

/**
 * {@link com.ixdaro.tech.chunks.api.arrays.IPositionalReader} from a {@link
 * org.apache.arrow.vector.VarCharVector}.
 */
public class ArrowStringVectorReader extends ArrowVectorReader {

  /** Underlying {@link VarCharVector}. */
  protected final VarCharVector vector;

  /**
   * Builds an {@link ArrowStringVectorReader} from a {@link VarCharVector}.
   *
   * @param vector {@link VarCharVector} from which read {@link String} values.
   */
  public ArrowStringVectorReader(final VarCharVector vector) {
    this.vector = vector;
  }

  @Override
  protected VarCharVector getUnderlyingVector() {
    return this.vector;
  }

  @Override
  public String read(final int position) {
    // Builds a new String on each call, so two reads of the same slot give equal but distinct
    // objects.
    return readString(this.vector, position);
  }

  public static String readString(VarCharVector varCharVector, int position) {
    // Bytes are decoded as UTF-8; malformed sequences become the replacement character rather than
    // throwing.
    return new String(varCharVector.get(position), StandardCharsets.UTF_8);
  }
}
