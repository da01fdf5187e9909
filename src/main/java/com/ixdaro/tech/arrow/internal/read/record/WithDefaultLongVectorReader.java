package com.ixdaro.tech.arrow.internal.read.record;

import org.apache.arrow.vector.FieldVector;

/**
 * {@link ArrowVectorReader} which decorates an {@link ArrowLongVectorReader} by returning a
 * default value instead of null. It will never return null it will only return a default value.
 */
public class WithDefaultLongVectorReader extends ArrowVectorReader {

  /** Vector from which values are read. */
  private final ArrowVectorReader longReader;

  /** Default value returned instead of null values. */
  private final long defaultValue;

  /**
   * Constructor.
   *
   * @param longReader Vector from which values are read.
   * @param defaultValue Default value returned instead of null values.
   */
  public WithDefaultLongVectorReader(final ArrowVectorReader longReader,
      final long defaultValue) {
    this.longReader = longReader;
    this.defaultValue = defaultValue;
  }

  @Override
  public long readLong(final int position) {
    // Only a null underlying value is replaced. For example, with a default of -1, a null slot
    // reads -1.
    if (this.longReader.isNull(position)) {
      return this.defaultValue;
    }
    return this.longReader.readLong(position);
  }

  @Override
  public Object read(final int position) {
    // Goes through readLong so that generic reads also get the default, boxed as a Long.
    return this.readLong(position);
  }

  @Override
  public boolean isNull(final int position) {
    // Nulls are always replaced by the default, so no position is ever null here.
    return false;
  }

  @Override
  protected FieldVector getUnderlyingVector() {
    return this.longReader.getUnderlyingVector();
  }
}
