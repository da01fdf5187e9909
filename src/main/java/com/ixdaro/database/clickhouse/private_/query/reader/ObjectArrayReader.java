/*
 * Wraps a ClickHouse array, read as a list of objects, into an object vector with no element
 * conversion. The primitive-array flag is always false.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.util.List;

public class ObjectArrayReader extends AArrayReader<Object> {

  public ObjectArrayReader(int index, String name) {
    super(index, name, false);
  }

  @Override
  protected IVector createArray(List<Object> listValues) {
    // toArray copies the elements as they are, nulls included, into an Object[].
    return ArrayVectorUtils.objectVector(listValues.toArray());
  }
}
