/*
 * Reads each listed column as a number and stores it in a double array, in list order.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import java.sql.ResultSet;
import java.util.List;

/**
 * Reads several columns into a double array.
 */
public class DoubleArrayVectorResultSetReader extends AMultiColumnResultSetReader {

  public DoubleArrayVectorResultSetReader(final List<Integer> jdbcIndices) {
    super(jdbcIndices);
  }

  @Override
  public double[] read(final ResultSet resultSet) {
    final double[] values = new double[jdbcIndices.size()];
    for (int i = 0; i < values.length; i++) {
      // For example, the values 2 (Integer), NULL and 1.5 give [2.0, 0.0, 1.5], since readNumber
      // turns NULL into 0.
      values[i] = readNumber(resultSet, i).doubleValue();
    }
    return values;
  }
}
