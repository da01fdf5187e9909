/*
 * Turns one Arrow IntVector column into a typed reader. Construction checks that the list holds
 * exactly one IntVector. read then passes each non-null 32-bit value to the IntFunction and
 * returns the default for null slots.
 */
package com.ixdaro.database.bigquery.internal.reader;

import com.ixdaro.database.sql.internal.readers.IResponseReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowVectorReader;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;
import java.util.function.IntFunction;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.IntVector;

@SuppressWarnings({"PMD.ConstructorCallsOverridableMethod", "PMD.FinalFieldCouldBeStatic"})
public class CustomReaderFromInt<T> extends ArrowVectorReader implements IResponseReader {

  private final IntVector vector;
  private final T defaultValue;
  private final IntFunction<T> readerFunction;

  public CustomReaderFromInt(List<FieldVector> vectors, T defaultValue, IntFunction<T> readerFunction) {

    if (vectors.size() != 1) {
      throw new IxdaRoRuntimeException(
              "This reader should handle only a single field; found " + vectors.size());
    }

    // The type check comes before the cast, so a wrong vector type fails with this message rather
    // than a ClassCastException.
    if (!(vectors.get(0) instanceof IntVector)) {
      throw new IxdaRoRuntimeException(
              "This reader accepts only an IntVector; found " + vectors.get(0).getClass());
    }

    this.vector = (IntVector) vectors.get(0);
    this.defaultValue = defaultValue;
    this.readerFunction = readerFunction;
  }

  @Override
  protected FieldVector getUnderlyingVector() {
    return this.vector;
  }

  @Override
  public T read(int position) {
    // The default is returned exactly as stored, and it is null if the caller passed null.
    if (this.vector.isNull(position)) {
      return this.defaultValue;
    }

    return this.readerFunction.apply(this.vector.get(position));
  }

}
