/*
 * Wraps a float reader so that nulls read as a fixed default. readFloat checks the wrapped
 * reader's null flag, read boxes the same result, and isNull always answers false.
 */
package com.ixdaro.tech.arrow.internal.read.record;

import org.apache.arrow.vector.FieldVector;

/**
 * {@link com.ixdaro.tech.chunks.api.arrays.IPositionalReader} replacing nulls with an
 * arbitrary default by delegating to a {@link ArrowVectorReader} of {@link Float}.
 */
public class WithDefaultFloatVectorReader extends ArrowVectorReader {

  private final ArrowVectorReader floatReader;

  private final float defaultValue;

  public WithDefaultFloatVectorReader(
      final ArrowVectorReader floatReader, final float defaultValue) {
    this.floatReader = floatReader;
    this.defaultValue = defaultValue;
  }

  /**
   * Among the typed reads only readFloat is overridden, so readDouble still throws from the base
   * class.
   */
  @Override
  public float readFloat(int position) {
    if (floatReader.isNull(position)) {
      return defaultValue;
    }
    return floatReader.readFloat(position);
  }

  @Override
  public Object read(int position) {
    // read returns a boxed Float, so callers never see null for this column.
    return this.readFloat(position);
  }

  @Override
  public boolean isNull(int position) {
    return false;
  }

  @Override
  protected FieldVector getUnderlyingVector() {
    return this.floatReader.getUnderlyingVector();
  }
}
