package com.ixdaro.tech.core.api.registry;

/**
 * Creates objects of one type.
 *
 * @param <T> the type of the created objects
 */
public interface IFactory<T> {

  /**
   * @param args the arguments of the creation
   * @return a new object
   */
  T create(Object... args);

  /**
   * @return how many objects this factory created
   */
  long getInstantiationCount();
}
