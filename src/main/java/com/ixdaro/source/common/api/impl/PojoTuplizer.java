package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.tech.core.api.annotations.DeprecatedApi;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;

/**
 * Translates POJO messages into arrays of objects, suitable for injection into the datastore, using
 * a {@link IColumnCalculator}.
 *
 * <p>Intended for every case where the tuples are conceptually the lines of the input message:
 * each attribute computed from the POJO gets an associated value in the resulting datastore tuple.
 *
 * <p>To use this class, you should:
 *
 * <ul>
 *   <li>instantiate it, giving to the instance the {@link IColumnCalculator} computing each column
 *       from the POJO;
 *   <li>use it to convert a message to an array of {@link Object} through {@link #translate}.
 * </ul>
 *
 * @see IColumnCalculator
 */
@Deprecated(
    since = "6.1.1",
    forRemoval = true)
@DeprecatedApi(
    forRemoval = "6.2",
    rationale = "Internal API")
public final class PojoTuplizer
    extends ATranslatorWithColumnCalculators<Object, Object[], Object> {

  /**
   * Leaves the calculators unset until setColumnCalculators is called, so translate then produces
   * all-null tuples.
   */
  @Deprecated(
      since = "6.1.1",
      forRemoval = true)
  @DeprecatedApi(
      forRemoval = "6.2",
      rationale = "Use the other constructor instead.")
  public PojoTuplizer() {
    super();
  }
  
  /**
   * Set all the column calculators
   */
  public PojoTuplizer(List<IColumnCalculator<Object>> columnCalculators) {
	  super(columnCalculators);
  }

  @Override
  public Object[] translate(Object record) {
    try {
      // The tuple size comes from the column index, not from the number of calculators.
      final Object[] finalTuple = new Object[this.columnIndex.size()];
      // Without calculators, the result is a tuple of that size holding only nulls, and no
      // calculation context is used.
      if (this.columnCalculators != null && this.columnCalculators.length > 0) {
        ColumnCalculationContext<Object> context = calculationContext.get();
        context.processTuple(record, finalTuple);
      }
      return finalTuple;
    } catch (final Exception e) {
      // Any failure, including one thrown by a calculator, is reported together with the record.
      throw new IxdaRoRuntimeException("Could not tuplize " + record, e);
    }
  }
}
