package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.api.registry.IExtendedPlugin;
import com.ixdaro.tech.core.internal.contributions.IExtendedPluginContribution;

/**
 * Contribution of the extended plugin class holding the factories of an interface.
 *
 * @param intf the interface of the created values
 * @param pluginClass the extended plugin class
 * @param key the key of the contribution
 */
public record ExtendedPluginContribution(
    Class<?> intf, Class<? extends IExtendedPlugin<?>> pluginClass, String key)
    implements IExtendedPluginContribution {

  @Override
  public Class<?> getInterface() {
    return this.intf;
  }

  @Override
  public Class<?> getPluginClass() {
    return this.pluginClass;
  }
}
