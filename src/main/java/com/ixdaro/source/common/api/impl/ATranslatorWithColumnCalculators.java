package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.tech.core.api.annotations.DeprecatedApi;

import java.util.Arrays;
import java.util.List;

/**
 * Abstract translator that needs the context of the column calculators.
 *
 * @param <InputT> the type of input elements.
 * @param <OutputT> the type of objects that will be used to populate the tuples.
 * @param <CalcT> the type of objects that will be sent to column calculators to produce the output
 *        tuple.
 */
public abstract class ATranslatorWithColumnCalculators<InputT, OutputT, CalcT>
    extends ATranslator<InputT, OutputT, CalcT> {

  //================================================================================================
  //
  // CTORS
  //
  //================================================================================================

  /**
   * Creates the field of the object.
   *
   * @see ITranslator
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  @DeprecatedApi(
      forRemoval = "6.2",
      rationale = "Use the other constructor instead."
  )
  protected ATranslatorWithColumnCalculators() {
    // Calculators, index and context are left unset until setColumnCalculators is called.
    super();
  }

  /**
   * Creates the field of the object.
   *
   * @param calculators The column calculators to use
   */
  protected ATranslatorWithColumnCalculators(
      final List<IColumnCalculator<CalcT>> calculators
  ) {
    super(calculators);
  }

  //================================================================================================
  //
  // GETTERS
  //
  //================================================================================================

  public List<IColumnCalculator<CalcT>> getColumnCalculators() {
    // This is a fixed-size view backed by the array: set writes through, while add and remove
    // throw. Before any calculators are set the array is null and this throws
    // NullPointerException.
    return Arrays.asList(this.columnCalculators);
  }
}
