package com.ixdaro.source.common.api;

/**
 * Computes the value of one column of a tuple from the context (the source record) being
 * translated.
 *
 * @param <ContextT> the type of the source records
 */
public interface IColumnCalculator<ContextT> {

  /**
   * @return the name of the column this calculator fills
   */
  String getColumnName();

  /**
   * Computes the value of the column.
   *
   * @param context the calculation context of the tuple being built
   * @return the value of the column
   */
  Object compute(IColumnCalculationContext<ContextT> context);

  /**
   * The state of the translation of one record: the record itself and the values of the columns
   * of the tuple being built.
   *
   * @param <ContextT> the type of the source records
   */
  interface IColumnCalculationContext<ContextT> {

    /**
     * @return the record being translated
     */
    ContextT getContext();

    /**
     * @param columnName the name of a column of the tuple
     * @return the value of the column, computed first if needed
     */
    Object getValue(String columnName);

    /**
     * Sets the value of a column not yet computed.
     *
     * @param columnName the name of a column of the tuple
     * @param value its value
     */
    void setValue(String columnName, Object value);
  }
}
