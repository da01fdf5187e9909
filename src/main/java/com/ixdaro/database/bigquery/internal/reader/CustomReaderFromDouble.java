/*
 * Adapts a single Arrow Float8Vector column into a typed reader. The constructor checks that
 * exactly one vector of that type was supplied. read maps each non-null slot's primitive double
 * through the supplied DoubleFunction, and null slots yield the stored default instead.
 */
package com.ixdaro.database.bigquery.internal.reader;

import com.ixdaro.database.sql.internal.readers.IResponseReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowVectorReader;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;
import java.util.function.DoubleFunction;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float8Vector;

@SuppressWarnings({"PMD.ConstructorCallsOverridableMethod", "PMD.FinalFieldCouldBeStatic"})
public class CustomReaderFromDouble<T> extends ArrowVectorReader implements IResponseReader {

  private final Float8Vector vector;
  private final T defaultValue;
  private final DoubleFunction<T> readerFunction;

  public CustomReaderFromDouble(List<FieldVector> vectors, T defaultValue, DoubleFunction<T> readerFunction) {

    // An empty list or one with several vectors, for example two, is rejected here before any
    // cast.
    if (vectors.size() != 1) {
      throw new IxdaRoRuntimeException(
              "This reader should handle only a single field; found " + vectors.size());
    }

    if (!(vectors.get(0) instanceof Float8Vector)) {
      throw new IxdaRoRuntimeException(
              "This reader accepts only an Float8Vector; found " + vectors.get(0).getClass());
    }

    this.vector = (Float8Vector) vectors.get(0);
    this.defaultValue = defaultValue;
    this.readerFunction = readerFunction;
  }

  @Override
  protected FieldVector getUnderlyingVector() {
    return this.vector;
  }

  @Override
  public T read(int position) {
    // Null slots go straight to the default, so the function never receives a value for a null
    // entry.
    if (this.vector.isNull(position)) {
      return this.defaultValue;
    }

    return this.readerFunction.apply(this.vector.get(position));
  }

}
