package com.ixdaro.source.jdbc.api.impl;

import java.sql.ResultSetMetaData;
import java.util.Arrays;
import java.util.Map;
import lombok.Getter;

/** The values of one row of a result set, with the metadata of the result set. */
@Getter
public class ResultSetRow {

  /** The values, first column at index 0. */
  private final Object[] row;
  /** The metadata of the result set. */
  private final ResultSetMetaData metaData;
  /** The 0-based index of each column label. */
  private final Map<String, Integer> nameToIndex;

  /**
   * @param row the values, first column at index 0
   * @param metaData the metadata of the result set
   * @param nameToIndex the 0-based index of each column label
   */
  public ResultSetRow(
      final Object[] row, final ResultSetMetaData metaData, final Map<String, Integer> nameToIndex) {
    this.row = row;
    this.metaData = metaData;
    this.nameToIndex = nameToIndex;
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
