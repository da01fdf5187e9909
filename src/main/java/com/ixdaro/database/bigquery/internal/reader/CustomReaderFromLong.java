/*
 * Exposes a single Arrow BigIntVector column through a typed reader. The constructor insists on
 * exactly one BigIntVector. read converts each non-null 64-bit value with the LongFunction and
 * returns the default for null positions.
 */
package com.ixdaro.database.bigquery.internal.reader;

import com.ixdaro.database.sql.internal.readers.IResponseReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowVectorReader;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;
import java.util.function.LongFunction;

import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.FieldVector;

@SuppressWarnings({"PMD.ConstructorCallsOverridableMethod", "PMD.FinalFieldCouldBeStatic"})
public class CustomReaderFromLong<T> extends ArrowVectorReader implements IResponseReader {

  private final BigIntVector vector;
  private final T defaultValue;
  private final LongFunction<T> readerFunction;

  public CustomReaderFromLong(List<FieldVector> vectors, T defaultValue, LongFunction<T> readerFunction) {

    if (vectors.size() != 1) {
      throw new IxdaRoRuntimeException(
              "This reader should handle only a single field; found " + vectors.size());
    }

    if (!(vectors.get(0) instanceof BigIntVector)) {
      throw new IxdaRoRuntimeException(
              "This reader accepts only an BigIntVector; found " + vectors.get(0).getClass());
    }

    this.vector = (BigIntVector) vectors.get(0);
    this.defaultValue = defaultValue;
    this.readerFunction = readerFunction;
  }

  // Returns the validated, already cast BigIntVector as the vector this reader reports to the
  // ArrowVectorReader base class.
  @Override
  protected FieldVector getUnderlyingVector() {
    return this.vector;
  }

  @Override
  public T read(int position) {
    // Nullness is checked first so that the LongFunction only ever sees values actually stored in
    // the vector, never a primitive read from a missing entry.
    if (this.vector.isNull(position)) {
      return this.defaultValue;
    }

    return this.readerFunction.apply(this.vector.get(position));
  }

}
