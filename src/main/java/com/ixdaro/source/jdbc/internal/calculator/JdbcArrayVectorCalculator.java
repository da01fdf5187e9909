package com.ixdaro.source.jdbc.internal.calculator;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.impl.AIndexedColumnCalculator;
import com.ixdaro.source.jdbc.internal.extractor.IValueExtractor;
import com.ixdaro.tech.jdbc.internal.read.IJdbcArrayToVectorReader;

/**
 * Calculator for columns storing a {@link java.sql.Array} in the DB.
 *
 * <p>Uses a {@link com.ixdaro.tech.jdbc.internal.read.IJdbcArrayToVectorReader} to transform
 * the {@link java.sql.Array} into a {@link com.ixdaro.tech.chunks.api.vectors.IVector}
 *
 * @param <ContextT> the type of calculation contexts.
 */
public final class JdbcArrayVectorCalculator<ContextT>
    extends AIndexedColumnCalculator<ContextT> {

  private final IJdbcArrayToVectorReader jdbcArrayReader;
  private final IValueExtractor<ContextT> valueExtractor;

  /**
   * @param columnName        the name of the column.
   * @param valueExtractor    this used to extract the raw value from the context.
   * @param jdbcArrayReader   this used to retrieve the calculated value.
   */
  public JdbcArrayVectorCalculator(
      String columnName,
      IValueExtractor<ContextT> valueExtractor,
      IJdbcArrayToVectorReader jdbcArrayReader) {
    // -1 means no column position is assigned yet. compute reads at sourcePosition, so the
    // position must be set before the first call.
    super(columnName, -1);
    this.jdbcArrayReader = jdbcArrayReader;
    this.valueExtractor = valueExtractor;
  }

  @Override
  public Object compute(IColumnCalculator.IColumnCalculationContext<ContextT> context) {
    // There is no null or empty-string handling here. The raw value, null included, goes straight
    // to the reader.
    final Object value = this.valueExtractor.extract(context, sourcePosition);
    return this.jdbcArrayReader.read(value);
  }
}
