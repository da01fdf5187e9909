package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.tech.core.api.annotations.DeprecatedApi;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;
import java.util.Map;

/**
 * Translates {@link Map}s into arrays of {@link Object}, suitable for injection into the datastore.
 *
 * <p>Intended for every case where the tuples are conceptually the lines of the input message:
 * each of the configured keys of the {@link Map} gets an associated value in the resulting
 * datastore tuple.
 *
 * <p>To use this class, you should:
 *
 * <ul>
 *   <li>instantiate it, giving to the instance the name of the {@link Map}'s keys you wish to
 *       extract. This setup is done in the constructor {@link #MapTuplizer(List)};
 *   <li>use it to convert a {@link Map} to an array of {@link Object} through {@link
 *       #translate(Map)}.
 * </ul>
 *
 * Note that this class can compute only from fields within the message, and not columns.
 *
 * @param <V> the map value type
 * @see IColumnCalculator
 */
@Deprecated(
    since = "6.1.1",
    forRemoval = true)
@DeprecatedApi(
    forRemoval = "6.2",
    rationale = "Internal API")
public final class MapTuplizer<V> extends ATranslator<Map<String, V>, Object[], Map<String, V>> {

  /**
   * Creates a tuplizer working with the given properties. Order is preserved, so for each message,
   * the property at index {@code i} in the list will be found at index {@code i} in the array
   * outputted by {@link #translate}.
   *
   * @param properties List of property names
   * @throws IxdaRoRuntimeException if a property appears twice
   */
  public MapTuplizer(final List<String> properties) {
    // One calculator per property. A property's list index is its tuple index, e.g. ["a","b"] puts
    // "b" at index 1.
    columnCalculators = new IColumnCalculator[properties.size()];

    int propertyIdx = 0;
    for (final String property : properties) {
      // A non-null result means the name appeared earlier. A duplicate would give two tuple slots
      // the same name, so it is rejected.
      if (this.columnIndex.put(property, propertyIdx) != null) {
        throw new IxdaRoRuntimeException("Cannot have twice the same property " + property);
      }

      this.columnCalculators[propertyIdx] = new MapFieldParser<String, V>(property);

      propertyIdx++;
    }

    // The context holds per-row state and allows one row at a time, so each thread gets its own
    // context.
    this.calculationContext =
        ThreadLocal.withInitial(() -> new ColumnCalculationContext<Map<String, V>>(columnCalculators, columnIndex));
  }

  @Override
  public Object[] translate(final Map<String, V> record) {
    try {
      // The tuple length is the number of properties, one slot per column.
      final Object[] finalTuple = new Object[this.columnIndex.size()];
      ColumnCalculationContext<Map<String, V>> context = calculationContext.get();
      context.processTuple(record, finalTuple);
      return finalTuple;
    } catch (final Exception e) {
      // Any failure, including a missing field from MapFieldParser, is reported together with the
      // record.
      throw new IxdaRoRuntimeException("Could not tuplize " + record, e);
    }
  }
}
