package com.ixdaro.tech.arrow.internal.read.record;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import org.apache.arrow.vector.Float8Vector;

/**
 * {@link com.ixdaro.tech.records.api.IRecordReader} from a {@link Float8Vector}.
 *
 * <p>NB: throws an exception if the value if the integer is lost after cast.
 */
public class ArrowLongFromDoubleVectorReader extends ArrowVectorReader {

  protected final Float8Vector vector;

  public ArrowLongFromDoubleVectorReader(final Float8Vector vector) {
    this.vector = vector;
  }

  @Override
  protected Float8Vector getUnderlyingVector() {
    return vector;
  }

  @Override
  public long readLong(final int position) {
    final double value = vector.get(position);
    // NaN and values outside the long range are rejected; infinities fail the range check.
    if (value < Long.MIN_VALUE || value > Long.MAX_VALUE || Double.isNaN(value)) {
      throw new IxdaRoRuntimeException(
          "Invalid value: " + value + " received as double does not fit into a long.");
    }
    // Math.round rounds half up: 2.5 reads as 3, -2.5 as -2, 1.4 as 1.
    return Math.round(value);
  }

  @Override
  public double readDouble(final int position) {
    return vector.get(position);
  }
}
