package com.ixdaro.source.jdbc.api.impl;

import com.ixdaro.source.jdbc.internal.calculator.AJdbcDefaultColumnCalculator;
import com.ixdaro.source.jdbc.internal.extractor.IValueExtractor;

/** Reads a column of an array row at its position, unchanged. */
public class JdbcArrayRowsDefaultColumnCalculator extends AJdbcDefaultColumnCalculator<Object[]> {

  /**
   * @param columnName the name of the column of the store
   * @param sourcePosition the 0-based position of the column in the row
   */
  public JdbcArrayRowsDefaultColumnCalculator(final String columnName, final int sourcePosition) {
    super(columnName, sourcePosition, IValueExtractor.ARRAY_ROW_EXTRACTOR);
  }
}
