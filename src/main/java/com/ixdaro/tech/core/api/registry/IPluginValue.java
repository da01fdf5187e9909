package com.ixdaro.tech.core.api.registry;

/** A value held by a plugin of the {@link Registry}, found by its key. */
public interface IPluginValue {

  /**
   * @return the key under which this value is registered in its plugin
   */
  String key();
}
