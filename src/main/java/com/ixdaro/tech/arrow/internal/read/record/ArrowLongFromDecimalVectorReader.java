package com.ixdaro.tech.arrow.internal.read.record;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.math.BigDecimal;

import org.apache.arrow.vector.DecimalVector;

/** {@link com.ixdaro.tech.records.api.IRecordReader} from a {@link DecimalVector}. */
public class ArrowLongFromDecimalVectorReader extends ArrowVectorReader {

  protected final DecimalVector vector;

  public ArrowLongFromDecimalVectorReader(final DecimalVector vector) {
    this.vector = vector;
  }

  @Override
  protected DecimalVector getUnderlyingVector() {
    return this.vector;
  }

  /**
   * Reads a long value from a {@link DecimalVector}. The stored {@link java.math.BigDecimal} is
   * converted exactly. If this {@link java.math.BigDecimal} does not fit in a long, then an
   * {@link IxdaRoRuntimeException} is thrown.
   *
   * @param position to read from
   * @return a long value
   */
  @Override
  public long readLong(final int position) {
    final BigDecimal value = this.vector.getObject(position);
    try {
      // longValueExact throws on any fraction or on overflow. So 2.5 is rejected, while
      // 12345678901234567 is returned exactly.
      return value.longValueExact();
    } catch (final ArithmeticException e) {
      throw new IxdaRoRuntimeException(
          "Invalid value: " + value + " received as BigDecimal does not fit into a long.", e);
    }
  }

  /**
   * Reads a double value from a {@link DecimalVector}. The stored {@link java.math.BigDecimal}'s
   * double value is returned.
   *
   * @param position to read from
   * @return a double value
   */
  @Override
  public double readDouble(final int position) {
    final BigDecimal value = this.vector.getObject(position);
    // Digits beyond a double's 53-bit mantissa are lost without error.
    return value.doubleValue();
  }
}
