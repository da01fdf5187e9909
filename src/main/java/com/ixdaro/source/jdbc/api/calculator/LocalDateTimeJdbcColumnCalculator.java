package com.ixdaro.source.jdbc.api.calculator;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.impl.AIndexedColumnCalculator;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;

import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * Column calculator that extracts a datetime field from a jdbc {@link java.sql.ResultSet} into a {@link
 * LocalDateTime}.
 *
 * <p>To be used with a column of {@link
 * com.ixdaro.tech.chunks.api.types.ContentType#LOCAL_DATE_TIME} type in the topic.
 *
 */
public final class LocalDateTimeJdbcColumnCalculator extends AIndexedColumnCalculator<ResultSetRow> {

  /**
   * Creates a new calculator.
   *
   * @param columnName The name of the column
   */
  public LocalDateTimeJdbcColumnCalculator(String columnName) {
    super(columnName, -1);
  }

  @Override
  public Object compute(IColumnCalculator.IColumnCalculationContext<ResultSetRow> context) {
    Object value = context.getContext().getObject(this.sourcePosition);
    // A SQL NULL is passed through as null without a type check.
    if (value == null) {
      return null;
    }

    // A value that is already a LocalDateTime is returned as is. Anything else must be a
    // java.sql.Timestamp, or the cast throws ClassCastException.
    if (value instanceof LocalDateTime) {
      return value;
    } else {
      return ((Timestamp) value).toLocalDateTime();
    }
  }
}
