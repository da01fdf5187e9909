/*
 * Converts a numeric result-set column into the Java number type matching its store content type.
 * tryCreate chooses the converter from the content type, and compute reads the row's object at the
 * current source position, passes null through and applies that converter.
 */
package com.ixdaro.source.jdbc.internal.calculator;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.impl.AIndexedColumnCalculator;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.tech.chunks.api.types.ContentType;

import jakarta.annotation.Nullable;

import java.util.function.Function;

/**
 * Calculator for columns storing a {@link Number} of a {@link ContentType} in the DB.
 *
 * <p>Uses object reading and cast it into a number.
 */
public final class NumberJdbcColumnCalculator extends AIndexedColumnCalculator<ResultSetRow> {

  private final Function<Number, Object> numberConverter;

  public NumberJdbcColumnCalculator(
      String columnName, Function<Number, Object> numberConverter) {
    // The position starts at -1 and compute reads the inherited field at each call.
    super(columnName, -1);
    this.numberConverter = numberConverter;
  }

  @Override
  public Object compute(IColumnCalculator.IColumnCalculationContext<ResultSetRow> context) {
    final Object value = context.getContext().getObject(this.sourcePosition);
    if (value == null) {
      return null;
    }
    // The cast throws if the driver returns a non-Number value; conversion can truncate, e.g. a
    // BigDecimal 3.7 under INTEGER becomes 3.
    return this.numberConverter.apply((Number) value);
  }

  /**
   * Returns null for any content type other than DOUBLE, FLOAT, LONG or INTEGER.
   */
  @Nullable
  public static NumberJdbcColumnCalculator tryCreate(
      String columnName, ContentType storeType) {
    NumberJdbcColumnCalculator calculator;
    switch (storeType) {
      case DOUBLE:
        calculator = new NumberJdbcColumnCalculator(columnName, Number::doubleValue);
        break;
      case FLOAT:
        calculator = new NumberJdbcColumnCalculator(columnName, Number::floatValue);
        break;
      case LONG:
        calculator = new NumberJdbcColumnCalculator(columnName, Number::longValue);
        break;
      case INTEGER:
        calculator = new NumberJdbcColumnCalculator(columnName, Number::intValue);
        break;
      default:
        calculator = null;
    }
    return calculator;
  }
}
