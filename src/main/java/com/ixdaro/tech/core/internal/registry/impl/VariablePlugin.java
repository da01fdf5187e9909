package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.registry.IVariablePluginValue;

/**
 * Plugin whose {@link IVariablePluginValue variable values} also answer keys derived from theirs:
 * a key not registered as such is offered to each of them, in registration order.
 *
 * @param <T> the interface of the values
 */
public class VariablePlugin<T> extends Plugin<T> {

  @SuppressWarnings("unchecked")
  @Override
  public T valueOf(final String key) {
    final T value = super.valueOf(key);
    if (value != null) {
      return value;
    }
    for (final T candidate : values()) {
      if (candidate instanceof IVariablePluginValue variable) {
        final IVariablePluginValue parsed = variable.parseKey(key);
        if (parsed != null) {
          return (T) parsed;
        }
      }
    }
    return null;
  }
}
