/*
 * Wraps one Arrow vector of any type as a typed reader. read hands each non-null slot's boxed
 * value from getObject to the Function and gives the default for null slots.
 */
package com.ixdaro.database.bigquery.internal.reader;

import com.ixdaro.database.sql.internal.readers.IResponseReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowVectorReader;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;
import java.util.function.Function;

import org.apache.arrow.vector.FieldVector;

@SuppressWarnings({"PMD.ConstructorCallsOverridableMethod", "PMD.FinalFieldCouldBeStatic"})
public class CustomReaderFromObject<T> extends ArrowVectorReader implements IResponseReader {

  private final FieldVector vector;
  private final T defaultValue;
  private final Function<Object, T> readerFunction;

  public CustomReaderFromObject(List<FieldVector> vectors, T defaultValue, Function<Object, T> readerFunction) {

    // Only the vector count is checked here, with no type check as in the other readers. Any
    // FieldVector is therefore accepted, and the function must cope with whatever object type
    // getObject returns.
    if (vectors.size() != 1) {
      throw new IxdaRoRuntimeException(
              "This reader should handle only a single field; found " + vectors.size());
    }

    this.vector = vectors.get(0);
    this.defaultValue = defaultValue;
    this.readerFunction = readerFunction;
  }

  @Override
  protected FieldVector getUnderlyingVector() {
    return this.vector;
  }

  @Override
  public T read(int position) {
    if (this.vector.isNull(position)) {
      return this.defaultValue;
    }

    return this.readerFunction.apply(this.vector.getObject(position));
  }

}
