package com.ixdaro.tech.core.api.registry;

import java.util.Collection;
import java.util.Set;

/**
 * The values of one interface in the {@link Registry}, by key.
 *
 * @param <T> the interface of the values
 */
public interface IPlugin<T> {

  /**
   * @param key a key
   * @return the value under this key, or {@code null} when there is none
   */
  T valueOf(String key);

  /**
   * @return the keys of the registered values
   */
  Set<String> keys();

  /**
   * @return the registered values, in registration order
   */
  Collection<T> values();
}
