/*
 * Wraps a double reader so that nulls read as a fixed default. readDouble consults the wrapped
 * reader's null flag before reading, read boxes the same value, and isNull always reports false.
 */
package com.ixdaro.tech.arrow.internal.read.record;

import org.apache.arrow.vector.FieldVector;

/**
 * {@link com.ixdaro.tech.chunks.api.arrays.IPositionalReader} replacing nulls with an
 * arbitrary default by delegating to a {@link ArrowVectorReader} of {@link Double}.
 */
public class WithDefaultDoubleVectorReader extends ArrowVectorReader {

  private final ArrowVectorReader doubleReader;

  private final double defaultValue;

  public WithDefaultDoubleVectorReader(
      final ArrowVectorReader doubleReader, final double defaultValue) {
    this.doubleReader = doubleReader;
    this.defaultValue = defaultValue;
  }

  @Override
  public double readDouble(int position) {
    // For example, with a default of 0.0 a null row reads as 0.0 and a stored 2.5 reads as 2.5.
    if (doubleReader.isNull(position)) {
      return defaultValue;
    }
    return doubleReader.readDouble(position);
  }

  @Override
  public Object read(int position) {
    return this.readDouble(position);
  }

  @Override
  public boolean isNull(int position) {
    return false;
  }

  @Override
  protected FieldVector getUnderlyingVector() {
    return this.doubleReader.getUnderlyingVector();
  }
}
