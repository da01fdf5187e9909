package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;

/**
 * Contribution of one value class to the plugin of an interface. It serves both spellings of the
 * contribution package.
 *
 * @param intf the interface of the plugin receiving the value
 * @param valueClass the value class
 */
public record PluginValueContribution(Class<?> intf, Class<?> valueClass)
    implements IPluginValueContribution {

  @Override
  public Class<?> getInterface() {
    return this.intf;
  }

  @Override
  public Class<?> getValueClass() {
    return this.valueClass;
  }
}
