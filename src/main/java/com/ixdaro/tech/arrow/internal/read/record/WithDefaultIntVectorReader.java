package com.ixdaro.tech.arrow.internal.read.record;

import org.apache.arrow.vector.FieldVector;

/**
 * {@link ArrowVectorReader} which decorates an {@link ArrowIntVectorReader} or an {@link
 * WithDefaultIntVectorReader} by returning a default value instead of null. It will never return
 * null it will only return a default value.
 */
public class WithDefaultIntVectorReader extends ArrowVectorReader {

  /** Vector from which values are read. */
  private final ArrowVectorReader intReader;

  /** Default value returned instead of null values. */
  private final int defaultValue;

  /**
   * Constructor.
   *
   * @param intReader Vector from which values are read.
   * @param defaultValue Default value returned instead of null values.
   */
  public WithDefaultIntVectorReader(
      final ArrowVectorReader intReader, final int defaultValue) {
    this.intReader = intReader;
    this.defaultValue = defaultValue;
  }

  @Override
  public int readInt(final int position) {
    // Only a null underlying value is replaced. For example, with a default of 0, a null slot
    // reads 0 and a stored 7 reads 7.
    if (this.intReader.isNull(position)) {
      return this.defaultValue;
    }
    return this.intReader.readInt(position);
  }

  @Override
  public Object read(final int position) {
    // Goes through readInt so that generic reads also get the default, boxed as an Integer.
    return this.readInt(position);
  }

  @Override
  public boolean isNull(final int position) {
    // Nulls are always replaced by the default, so no position is ever null here.
    return false;
  }

  @Override
  protected FieldVector getUnderlyingVector() {
    return this.intReader.getUnderlyingVector();
  }
}
