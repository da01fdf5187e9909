package com.ixdaro.database.clickhouse.private_.query.result;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;

/**
 * Functional interface that provides a reader according to its position and column name
 *
 */
@FunctionalInterface
interface IReaderProvider {

  /**
   * The position is the field's index in the streamed values, and the reader constructors match
   * this signature.
   */
  ASingleColumnReader createReader(int position, String columnName);
}
