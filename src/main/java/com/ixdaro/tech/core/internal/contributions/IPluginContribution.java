package com.ixdaro.tech.core.internal.contributions;

/** Contributes the plugin class holding the values of an interface. */
public interface IPluginContribution {

  /**
   * @return the interface of the plugin's values
   */
  Class<?> getInterface();

  /**
   * @return the plugin class, instantiated through its no-argument constructor
   */
  Class<?> getPluginClass();
}
