/*
 * Reads each listed column as a number and stores it in a long array, in list order.
 */
package com.ixdaro.database.sql.internal.jdbc.reader;

import java.sql.ResultSet;
import java.util.List;

/**
 * Reads several columns into a long array.
 */
public class LongArrayVectorResultSetReader extends AMultiColumnResultSetReader {

  public LongArrayVectorResultSetReader(final List<Integer> jdbcIndices) {
    super(jdbcIndices);
  }

  @Override
  public long[] read(final ResultSet resultSet) {
    final long[] values = new long[jdbcIndices.size()];
    for (int i = 0; i < values.length; i++) {
      // longValue truncates fractions: 1.9 gives 1, and NULL gives 0 through readNumber.
      values[i] = readNumber(resultSet, i).longValue();
    }
    return values;
  }
}
