package com.ixdaro.source.jdbc.api.impl;

import com.ixdaro.source.jdbc.internal.calculator.AJdbcDefaultColumnCalculator;
import com.ixdaro.source.jdbc.internal.extractor.IValueExtractor;

/** Reads a column of a {@link ResultSetRow} at its position, unchanged. */
public class JdbcDefaultColumnCalculator extends AJdbcDefaultColumnCalculator<ResultSetRow> {

  /**
   * @param columnName the name of the column of the store
   * @param sourcePosition the 0-based position of the column in the row
   */
  public JdbcDefaultColumnCalculator(final String columnName, final int sourcePosition) {
    super(columnName, sourcePosition, IValueExtractor.RESULT_SET_ROW_EXTRACTOR);
  }
}
