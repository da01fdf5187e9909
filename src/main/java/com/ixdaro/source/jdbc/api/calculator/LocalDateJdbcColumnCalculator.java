package com.ixdaro.source.jdbc.api.calculator;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.impl.AIndexedColumnCalculator;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;

import java.sql.Date;

/**
 * Column calculator that extracts a date field from a jdbc {@link java.sql.ResultSet} into a {@link
 * java.time.LocalDate}.
 *
 * <p>To be used with a column of {@link
 * com.ixdaro.tech.chunks.api.types.ContentType#LOCAL_DATE} type in the topic.
 *
 */
public final class LocalDateJdbcColumnCalculator extends AIndexedColumnCalculator<ResultSetRow> {

  /**
   * Creates a new calculator.
   *
   * @param columnName The name of the column
   */
  public LocalDateJdbcColumnCalculator(String columnName) {
    // The -1 source position is handed to the superclass as is; compute reads this.sourcePosition
    // rather than a position given here.
    super(columnName, -1);
  }

  @Override
  public Object compute(IColumnCalculator.IColumnCalculationContext<ResultSetRow> context) {
    // A SQL NULL is passed through as null and is not converted.
    Object value = context.getContext().getObject(this.sourcePosition);
    if (value == null) {
      return null;
    }
    // Any non-null value must be a java.sql.Date; any other type fails here with a
    // ClassCastException.
    return ((Date) value).toLocalDate();
  }
}
