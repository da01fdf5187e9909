package com.ixdaro.tech.core.api.registry;

/**
 * A plugin value that also answers keys derived from its own, such as {@code "double[10]"} for
 * {@code "double"}.
 */
public interface IVariablePluginValue extends IPluginValue {

  /**
   * @param key a key that is not registered as such
   * @return the value for this key when this value recognises it, {@code null} otherwise
   */
  IVariablePluginValue parseKey(String key);
}
