package com.ixdaro.tech.arrow.internal.read.record;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

import org.apache.arrow.vector.FieldVector;

/**
 * Base class for {@link com.ixdaro.tech.chunks.api.arrays.IPositionalReader} on top of a Arrow
 * {@link org.apache.arrow.vector.FieldVector}. By default, if not overridden by instanciable
 * subclasses, all read operations that are not {@link #read} or {@link #isNull} are considered
 * unsupported and exceptions will be thrown when they are used.
 */
public abstract class ArrowVectorReader implements IPositionalReader {

  public static final String UNSUPPORTED_OPERATION_MESSAGE =
      "Unsupported read operation, use a specific reader";

  /**
   * Backs the default isNull and read. Wrappers return the wrapped reader's vector, so nulls come
   * from the raw vector unless isNull is overridden.
   */
  protected abstract FieldVector getUnderlyingVector();

  @Override
  public boolean isNull(final int position) {
    return getUnderlyingVector().isNull(position);
  }

  /**
   * This readers uses {@link FieldVector#getObject}.
   *
   * @param position to read from
   * @return a non primitive value
   */
  @Override
  public Object read(final int position) {
    // The result type depends on the vector; a VarCharVector gives Arrow's Text, which
    // ArrowStringVectorReader overrides to return a String.
    return getUnderlyingVector().getObject(position);
  }

  /**
   * Each primitive read throws until a subclass overrides it for its vector type.
   */
  @Override
  public boolean readBoolean(final int position) {
    throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
  }

  @Override
  public int readInt(final int position) {
    throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
  }

  @Override
  public long readLong(final int position) {
    throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
  }

  @Override
  public double readDouble(final int position) {
    throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
  }

  @Override
  public float readFloat(final int position) {
    throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
  }
}
