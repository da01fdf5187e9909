package com.ixdaro.source.jdbc.internal.translator;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.impl.ATranslatorWithColumnCalculators;
import com.ixdaro.source.common.api.impl.ColumnCalculationContext;
import com.ixdaro.tech.core.api.annotations.DeprecatedApi;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;

/**
 * Implementation of an {@link ATranslatorWithColumnCalculators}, using {@link
 * ColumnCalculationContext#processTuple(Object, Object[])}.
 *
 * @param <ContextT> Input type of the underlying translator.
 */
public class JdbcTuplizer<ContextT>
    extends ATranslatorWithColumnCalculators<ContextT, Object[], ContextT> {

  /**
   * Default constructor.
   *
   * @deprecated Since 6.1.1. Use {@link #JdbcTuplizer(List)}.
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  @DeprecatedApi(forRemoval = "6.2", rationale = "Use the other constructor instead.")
  public JdbcTuplizer() {}

  /** @param calculators the {@link List} of calculators to use. */
  public JdbcTuplizer(final List<IColumnCalculator<ContextT>> calculators) {
    super(calculators);
  }

  @Override
  public Object[] translate(final ContextT input) {
    try {
      final int fieldCount = this.columnCalculators.length;
      // One slot per column calculator, and a new array on every call, so tuples returned for
      // earlier rows are never overwritten.
      final Object[] tuple = new Object[fieldCount];

      final ColumnCalculationContext<ContextT> context = this.calculationContext.get();
      // The context writes the computed values into the tuple in place; the same array is then
      // returned.
      context.processTuple(input, tuple);
      return tuple;
    } catch (final Exception e) {
      // Any exception, checked or not, is wrapped with the input row in the message, so a failure
      // names the row.
      throw new IxdaRoRuntimeException("Could not tuplize " + input, e);
    }
  }
}
