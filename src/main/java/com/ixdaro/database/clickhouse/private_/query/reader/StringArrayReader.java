/*
 * Wraps a ClickHouse array, read as a list of Strings, into an object vector. The primitive-array
 * flag is always false.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.util.List;

/**
 * Returns an object vector of the read strings.
 *
 */
public class StringArrayReader extends AArrayReader<String> {

  public StringArrayReader(int index, String name) {
    super(index, name, false);
  }

  @Override
  protected IVector createArray(List<String> listValues) {
    // toArray yields an Object[] holding the same String elements, in list order.
    return ArrayVectorUtils.objectVector(listValues.toArray());
  }
}
