package com.ixdaro.tech.core.api.registry;

/**
 * The factories of one interface in the {@link Registry}, by key.
 *
 * @param <T> the interface of the created values
 */
public interface IExtendedPlugin<T> {

  /**
   * @param key a key
   * @return the factory under this key, or {@code null} when there is none
   */
  IFactoryValue<T> valueOf(String key);
}
