package com.ixdaro.tech.arrow.internal.read.record;

import org.apache.arrow.vector.FieldVector;

/**
 * {@link com.ixdaro.tech.chunks.api.arrays.IPositionalReader} on top of an Arrow {@link
 * ArrowVectorReader} which replaces values with an empty string representation by a default value.
 */
public class ArrowToStringNotEmptyVectorReader extends ArrowVectorReader {

  private final ArrowVectorReader reader;
  private final Object defaultValue;

  public ArrowToStringNotEmptyVectorReader(final ArrowVectorReader reader, Object defaultValue) {
    this.reader = reader;
    this.defaultValue = defaultValue;
  }

  @Override
  protected FieldVector getUnderlyingVector() {
    return this.reader.getUnderlyingVector();
  }

  @Override
  public Object read(int position) {

    // Nulls pass through as null; only a value whose toString is empty becomes defaultValue.
    // isNull still reports the wrapped vector's nulls, and primitive reads throw.
    Object result = reader.read(position);
    if (null == result) {
      return null;
    }
    if (result.toString().isEmpty()) {
      return defaultValue;
    } else {
      return result;
    }
  }
}
