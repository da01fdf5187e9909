package com.ixdaro.source.jdbc.api.impl;

import java.sql.ResultSetMetaData;
import java.util.Arrays;
import java.util.Map;

/** The values of one row of a result set. */
public class ResultSetRow {

  /** The values, first column at index 0. */
  private final Object[] row;

  /**
   * @param row the values, first column at index 0
   * @param metaData the metadata of the result set, not kept: no caller reads it
   * @param nameToIndex the 0-based index of each column label, not kept: no caller reads it
   */
  public ResultSetRow(
      final Object[] row, final ResultSetMetaData metaData, final Map<String, Integer> nameToIndex) {
    this.row = row;
  }

  /**
   * @param index the 0-based index of a column
   * @return its value in this row
   */
  public Object getObject(final int index) {
    return this.row[index];
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + Arrays.toString(this.row);
  }
}
