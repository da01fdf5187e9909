package com.ixdaro.source.jdbc.internal.extractor;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;

/**
 * Extracts values from a {@link IColumnCalculator.IColumnCalculationContext calculation context} to
 * fill destination tuple.
 *
 * @param <ContextT> context type of the row being extracted from JDBC.
 * @see IColumnCalculator.IColumnCalculationContext
 */
@FunctionalInterface
public interface IValueExtractor<ContextT> {

  /** Data extractor allowing to fetch data from a {@link ResultSetRow}. */
  IValueExtractor<ResultSetRow> RESULT_SET_ROW_EXTRACTOR = (c, f) -> c.getContext().getObject(f);
  /** Data extractor allowing to fetch data from a {@link Object[]}. */
  IValueExtractor<Object[]> ARRAY_ROW_EXTRACTOR = (c, f) -> c.getContext()[f];

  /**
   * Extracts data at defined index from a {@link IColumnCalculator.IColumnCalculationContext
   * calculation context}.
   *
   * @param context The calculation context to run off of
   * @param index The index at which to extract the data
   * @return The extracted data
   */
  Object extract(IColumnCalculator.IColumnCalculationContext<ContextT> context, int index);
}
