package com.ixdaro.tech.arrow.internal.read.record;

import org.apache.arrow.vector.IntVector;

/** {@link com.ixdaro.tech.chunks.api.arrays.IPositionalReader} from a {@link IntVector}. */
public class ArrowIntVectorReader extends ArrowVectorReader {

  protected final IntVector vector;

  public ArrowIntVectorReader(final IntVector vector) {
    this.vector = vector;
  }

  @Override
  protected IntVector getUnderlyingVector() {
    return this.vector;
  }

  /**
   * Every other numeric read widens this value.
   */
  @Override
  public int readInt(final int position) {
    return this.vector.get(position);
  }

  /**
   * Reads a long value from the IntVector from a given position.
   *
   * @param position to read in
   * @return long value stored at the vector position
   */
  @Override
  public long readLong(final int position) {
    // Exact, since every int fits in a long.
    return readInt(position);
  }

  /**
   * Reads a float value from the IntVector from a given position.
   *
   * @param position to read in
   * @return float value stored at the vector position
   */
  @Override
  public float readFloat(final int position) {
    // Lossy above 2^24: 16_777_217 reads as 16_777_216.0f.
    return readInt(position);
  }

  /**
   * Reads a double value from the IntVector from a given position.
   *
   * @param position to read in
   * @return double value stored at the vector position
   */
  @Override
  public double readDouble(final int position) {
    // Exact, since every int fits in a double.
    return readInt(position);
  }
}
