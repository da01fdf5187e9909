/*
 * Reads a single Arrow VarCharVector column as typed values. The constructor requires exactly one
 * VarCharVector. read decodes each non-null slot's bytes as UTF-8 into a String before applying
 * the Function, and returns the default for null slots.
 */
package com.ixdaro.database.bigquery.internal.reader;

import com.ixdaro.database.sql.internal.readers.IResponseReader;
import com.ixdaro.tech.arrow.internal.read.record.ArrowVectorReader;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VarCharVector;

@SuppressWarnings({"PMD.ConstructorCallsOverridableMethod", "PMD.FinalFieldCouldBeStatic"})
public class CustomReaderFromString<T> extends ArrowVectorReader implements IResponseReader {

  private final VarCharVector vector;
  private final T defaultValue;
  private final Function<String, T> readerFunction;

  public CustomReaderFromString(List<FieldVector> vectors, T defaultValue, Function<String, T> readerFunction) {

    // A list of any size other than one, including an empty list, throws before its element is
    // inspected.
    if (vectors.size() != 1) {
      throw new IxdaRoRuntimeException(
              "This reader should handle only a single field; found " + vectors.size());
    }

    if (!(vectors.get(0) instanceof VarCharVector)) {
      throw new IxdaRoRuntimeException(
              "This reader accepts only an VarCharVector; found " + vectors.get(0).getClass());
    }

    this.vector = (VarCharVector) vectors.get(0);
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

    // The raw bytes are decoded explicitly as UTF-8 rather than with the platform default charset,
    // so a character stored as several bytes reaches the function as a single character whatever
    // the platform.
    return this.readerFunction.apply(new String(this.vector.get(position), StandardCharsets.UTF_8));
  }

}
