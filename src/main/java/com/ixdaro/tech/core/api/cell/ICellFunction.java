package com.ixdaro.tech.core.api.cell;

/** Computes a value from another one, cell to cell. */
@FunctionalInterface
public interface ICellFunction {

  /**
   * @param source holds the input value
   * @param destination receives the output value
   */
  void transform(IReadableCell source, IWritableCell destination);
}
