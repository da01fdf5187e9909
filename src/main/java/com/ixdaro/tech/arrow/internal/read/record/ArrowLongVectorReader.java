package com.ixdaro.tech.arrow.internal.read.record;

import org.apache.arrow.vector.BigIntVector;

/** {@link com.ixdaro.tech.chunks.api.arrays.IPositionalReader} from a {@link BigIntVector}. */
public class ArrowLongVectorReader extends ArrowVectorReader {

  protected final BigIntVector vector;

  public ArrowLongVectorReader(final BigIntVector vector) {
    this.vector = vector;
  }

  @Override
  protected BigIntVector getUnderlyingVector() {
    return this.vector;
  }

  /**
   * The other numeric reads widen this value.
   */
  @Override
  public long readLong(final int position) {
    return this.vector.get(position);
  }

  /**
   * Reads a double value from the BigIntVector from a given position.
   *
   * @param position to read in
   * @return double value stored at the vector position
   */
  @Override
  public double readDouble(final int position) {
    // Exact only up to 2^53: 9_007_199_254_740_993 reads as 9_007_199_254_740_992.0.
    return readLong(position);
  }

  /**
   * Reads a float value from the BigIntVector from a given position.
   *
   * @param position to read in
   * @return float value stored at the vector position
   */
  @Override
  public float readFloat(final int position) {
    // Lossy above 2^24: 16_777_217 reads as 16_777_216.0f.
    return readLong(position);
  }
}
