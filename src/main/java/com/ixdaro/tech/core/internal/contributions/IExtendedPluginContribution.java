package com.ixdaro.tech.core.internal.contributions;

/** Contributes the extended plugin class holding the factories of an interface. */
public interface IExtendedPluginContribution {

  /**
   * @return the interface of the created values
   */
  Class<?> getInterface();

  /**
   * @return the extended plugin class, instantiated through its no-argument constructor
   */
  Class<?> getPluginClass();
}
