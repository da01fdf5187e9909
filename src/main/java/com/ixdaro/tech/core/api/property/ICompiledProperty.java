package com.ixdaro.tech.core.api.property;

/**
 * A property of a class, resolved once and read on its instances.
 *
 * @param <T> type of the property values
 */
@FunctionalInterface
public interface ICompiledProperty<T> {

  /**
   * @param object an instance of the class the property was compiled for
   * @return the value of the property on that object
   */
  T getValue(Object object);
}
