package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.IIndexedColumnCalculator;

/**
 * Partial implementation for {@link IColumnCalculator column calculators} based on an index of the
 * column in the source object (columns are thus defined as their position in a variable number of
 * fields).
 *
 * @param <ContextT> the type of object managed by the column calculators
 */
public abstract class AIndexedColumnCalculator<ContextT> implements
    IColumnCalculator<ContextT>, IIndexedColumnCalculator {

  //======================================
  // Members
  //======================================
  /**
   * The name of the column affected by the column calculator.
   */
  protected final String columnName;

  /**
   * The position of the data used to fill the field affected by the column calculator in the source
   * objects or in a message chunk
   */
  protected int sourcePosition;

  //======================================
  // Constructors
  //======================================

  /**
   * Creates a column calculator. The column calculator will calculate the value of a field in the
   * column called <code>columnName</code>.
   *
   * @param columnName the name of the column.
   * @param sourcePosition the position of the column in the source object.
   */
  protected AIndexedColumnCalculator(final String columnName, final int sourcePosition) {
    this.sourcePosition = -1;
    // The name is used as a map key by the factories and translators, so null is rejected up
    // front.
    if (columnName == null) {
      throw new NullPointerException("Column name should not be null.");
    }
    this.columnName = columnName;
    // A negative position means "not resolved yet". AColumnarMessageChannelFactory fills it in
    // from the source mapping only while it is negative.
    this.sourcePosition = sourcePosition;
  }

  @Override
  public String getColumnName() {
    return this.columnName;
  }

  @Override
  public int getSourcePosition() {
    return this.sourcePosition;
  }

  @Override
  public void setSourcePosition(final int sourcePosition) {
    // Not validated or synchronized. The factory calls this while building translators.
    this.sourcePosition = sourcePosition;
  }
}
