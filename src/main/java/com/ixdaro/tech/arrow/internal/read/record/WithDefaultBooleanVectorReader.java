/*
 * Wraps a boolean reader so that nulls read as a fixed default. readBoolean checks the wrapped
 * reader's null flag first, read boxes that result, and isNull always reports false.
 */
package com.ixdaro.tech.arrow.internal.read.record;

import org.apache.arrow.vector.FieldVector;

/**
 * {@link com.ixdaro.tech.chunks.api.arrays.IPositionalReader} replacing nulls with an
 * arbitrary default by delegating to a {@link ArrowVectorReader} of {@link Boolean}.
 */
public class WithDefaultBooleanVectorReader extends ArrowVectorReader {

  private final ArrowVectorReader booleanReader;

  private final boolean defaultValue;

  public WithDefaultBooleanVectorReader(
      final ArrowVectorReader booleanReader, final boolean defaultValue) {
    this.booleanReader = booleanReader;
    this.defaultValue = defaultValue;
  }

  @Override
  public boolean readBoolean(int position) {
    // The null flag is checked before reading, so with a default of true a null row yields true
    // whatever is stored in its slot.
    if (booleanReader.isNull(position)) {
      return defaultValue;
    }
    return booleanReader.readBoolean(position);
  }

  @Override
  public Object read(int position) {
    return this.readBoolean(position);
  }

  @Override
  public boolean isNull(int position) {
    return false;
  }

  @Override
  protected FieldVector getUnderlyingVector() {
    return this.booleanReader.getUnderlyingVector();
  }
}
