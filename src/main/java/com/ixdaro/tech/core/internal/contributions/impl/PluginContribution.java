package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.api.registry.IPlugin;
import com.ixdaro.tech.core.internal.contributions.IPluginContribution;

/**
 * Contribution of the plugin class holding the values of an interface.
 *
 * @param intf the interface of the plugin's values
 * @param pluginClass the plugin class
 * @param key the key of the contribution
 */
public record PluginContribution(Class<?> intf, Class<? extends IPlugin<?>> pluginClass, String key)
    implements IPluginContribution {

  @Override
  public Class<?> getInterface() {
    return this.intf;
  }

  @Override
  public Class<?> getPluginClass() {
    return this.pluginClass;
  }
}
