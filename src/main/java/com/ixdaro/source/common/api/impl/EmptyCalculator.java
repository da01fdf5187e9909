package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;

/**
 * The calculator of a column that no source value fills: the translation leaves the value of the
 * column untouched.
 *
 * @param <T> the type of the source records
 */
public class EmptyCalculator<T> implements IColumnCalculator<T> {

  private final String columnName;

  /**
   * @param columnName the name of the column
   */
  public EmptyCalculator(final String columnName) {
    this.columnName = columnName;
  }

  @Override
  public String getColumnName() {
    return this.columnName;
  }

  @Override
  public Object compute(final IColumnCalculationContext<T> context) {
    // The calculation context skips these columns; nothing is computed.
    return null;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " [name=" + this.columnName + "]";
  }
}
