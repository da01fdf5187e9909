package com.ixdaro.source.common.api;

import com.ixdaro.tech.core.api.annotations.DeprecatedApi;

import java.util.List;
import java.util.Map;

/**
 * Interface of objects which are able to translate complex object containing a variable number of
 * information group into a flat ListImpl of elements of a defined type in order to allow the
 * insertion of the elements in a datastore.
 *
 * @param <I> the type of the input object
 * @param <O> the type of the object to output
 * @param <CalcT> the type of object managed by the column calculators
 */
public interface ITranslator<I, O, CalcT> {

  /**
   * Translates the given object in an object of type {@link O}.
   *
   * @param e the object to translate.
   * @return the translated object.
   */
  O translate(final I e);

  /**
   * Sets the set of column calculators used to copy the elements of the input objects to the output
   * objects in the end of the translation operated by this object.
   *
   * @param calculators the set of column calculators.
   * @deprecated since 6.1.1.Only available on concrete implementations based on column calculators.
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  @DeprecatedApi(
      forRemoval = "6.2",
      rationale = "Only available on concrete implementations based on column calculators.")
  void setColumnCalculators(final List<IColumnCalculator<CalcT>> calculators);

  /**
   * Gets the mapping between the columns and their index in the translated objects.
   *
   * @return the mapping between the columns and their index in the translated objects.
   */
  Map<String, Integer> getColumnIndexes();
}
