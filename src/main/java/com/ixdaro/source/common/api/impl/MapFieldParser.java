package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Map;

/**
 * Simple map field parser.
 *
 * <p>Retrieves the values associated to the given key.
 *
 * @param <K> the field name type
 * @param <V> the field value type
 */
public final class MapFieldParser<K, V> implements IColumnCalculator<Map<K, V>> {

  private final String columnName;

  public MapFieldParser(String columnName) {
    this.columnName = columnName;
  }

  @Override
  public Object compute(IColumnCalculationContext<Map<K, V>> columnCalculationContext) {
    Map<K, V> context = columnCalculationContext.getContext();

    // The column name is the lookup key, so the map must be keyed by that name.
    Object res = context.get(columnName);
    // An absent key and a null value are both rejected, so this parser never yields null.
    if (res == null) {
      throw new IxdaRoRuntimeException("Could not retrieve value for field : " + columnName);
    }
    return res;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " [name=" + columnName + "]";
  }

  @Override
  public String getColumnName() {
    return columnName;
  }
}
