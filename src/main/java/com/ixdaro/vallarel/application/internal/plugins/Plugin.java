package com.ixdaro.vallarel.application.internal.plugins;

import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.core.api.registry.Registry;

/**
 * A plugin of the application: contributed to the {@link Registry} (as a value of the plugin of
 * this interface, keyed by {@link #key()}) and installed at start.
 */
public interface Plugin extends IPluginValue {

  /**
   * @return the display name of the plugin
   */
  String getName();

  /** Makes what this plugin brings available to the application. */
  void install();

  /**
   * @param key the key of a plugin
   * @return the plugin contributed under this key, or {@code null}
   */
  static Plugin get(final String key) {
    return Registry.getPluginValue(Plugin.class, key);
  }
}
