package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.registry.IPlugin;
import com.ixdaro.tech.core.api.registry.IPluginValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plugin holding its values by key, in registration order. A value added under a key already used
 * replaces the previous one.
 *
 * @param <T> the interface of the values
 */
public class Plugin<T> implements IPlugin<T> {

  /** The values by key. */
  private final Map<String, T> values = new LinkedHashMap<>();

  /**
   * Adds a value under its own key ({@link IPluginValue#key()}).
   *
   * @param value the value, an {@link IPluginValue}
   */
  public void add(final T value) {
    add(((IPluginValue) value).key(), value);
  }

  /**
   * Adds a value under the given key.
   *
   * @param key the key
   * @param value the value
   */
  public synchronized void add(final String key, final T value) {
    this.values.put(key, value);
  }

  @Override
  public synchronized T valueOf(final String key) {
    return this.values.get(key);
  }

  @Override
  public synchronized Set<String> keys() {
    return Collections.unmodifiableSet(new LinkedHashSet<>(this.values.keySet()));
  }

  @Override
  public synchronized Collection<T> values() {
    return Collections.unmodifiableList(new ArrayList<>(this.values.values()));
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + keys();
  }
}
