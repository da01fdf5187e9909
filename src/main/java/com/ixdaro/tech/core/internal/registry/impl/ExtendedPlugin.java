package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.registry.IExtendedPlugin;
import com.ixdaro.tech.core.api.registry.IFactoryValue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plugin holding, by key, factories of the implementations of one interface.
 *
 * @param <T> the interface of the created values
 */
public class ExtendedPlugin<T> implements IExtendedPlugin<T> {

  /** The factories by key. */
  private final Map<String, IFactoryValue<T>> factories = new LinkedHashMap<>();

  /**
   * Registers a class under a key: {@link #valueOf(String)} then gives a factory of it.
   *
   * @param key the key
   * @param description a description of the class
   * @param type the class created by the factory
   */
  public synchronized void add(
      final String key, final String description, final Class<? extends T> type) {
    this.factories.put(key, new FactoryValue<>(key, description, type));
  }

  @Override
  public synchronized IFactoryValue<T> valueOf(final String key) {
    return this.factories.get(key);
  }
}
