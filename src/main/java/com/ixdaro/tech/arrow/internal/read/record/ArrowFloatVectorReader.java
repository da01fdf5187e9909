package com.ixdaro.tech.arrow.internal.read.record;

import org.apache.arrow.vector.Float4Vector;

/**
 * {@link com.ixdaro.tech.chunks.api.arrays.IPositionalReader} from a {@link
 * org.apache.arrow.vector.Float4Vector}.
 */
public class ArrowFloatVectorReader extends ArrowVectorReader {

  protected final Float4Vector vector;

  public ArrowFloatVectorReader(final Float4Vector vector) {
    this.vector = vector;
  }

  @Override
  protected Float4Vector getUnderlyingVector() {
    return vector;
  }

  /**
   * Returns the stored float; readDouble relies on this method.
   */
  @Override
  public float readFloat(final int position) {
    return this.vector.get(position);
  }

  /**
   * Reads a double value from the Float4Vector from a given position.
   *
   * @param position to read in
   * @return double value stored at the vector position
   */
  @Override
  public double readDouble(final int position) {
    // Widening is exact but shows the float's binary value: 0.1f reads as 0.10000000149011612, not
    // 0.1.
    return readFloat(position);
  }
}
