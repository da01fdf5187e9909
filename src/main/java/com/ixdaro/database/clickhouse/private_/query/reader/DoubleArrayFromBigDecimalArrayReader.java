/*
 * Reads a Clickhouse decimal array into a double vector by converting each BigDecimal with
 * doubleValue, which can lose precision for decimals that a double cannot hold exactly.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.math.BigDecimal;
import java.util.List;

/**
 * Reads an array of decimals as a double array.
 */
public class DoubleArrayFromBigDecimalArrayReader extends AArrayReader<BigDecimal> {

  public DoubleArrayFromBigDecimalArrayReader(int index, String name) {
    super(index, name, false);
  }

  @Override
  protected IVector createArray(List<BigDecimal> listValues) {
    // Only arrays with no null element reach here, because AArrayReader filters nulls first.
    return ArrayVectorUtils.doubleVector(
        listValues.stream().mapToDouble(BigDecimal::doubleValue).toArray()
    );
  }
}
