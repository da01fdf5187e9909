package com.ixdaro.database.sql.internal.schema.descriptions;

import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.LongFunction;

import lombok.Builder;
import lombok.Value;

/**
 * Converts the values of an external column read as int, long, double or object.
 *
 * @param <T> the type of the converted values
 */
@Value
@Builder
public class InternalCustomReaderDescription<T> {

  /** The type in which the external value is read. */
  public enum ReaderInputType {
    INTEGER,
    LONG,
    DOUBLE,
    OBJECT
  }

  ReaderInputType readerInputType;
  IntFunction<T> intReader;
  LongFunction<T> longReader;
  DoubleFunction<T> doubleReader;
  Function<Object, T> objectFunction;
}
