package com.ixdaro.tech.core.internal.contributions;

/** Contributes one value to the plugin of an interface. */
public interface IPluginValueContribution {

  /**
   * @return the interface of the plugin receiving the value
   */
  Class<?> getInterface();

  /**
   * @return the value class, instantiated through its no-argument constructor
   */
  Class<?> getValueClass();
}
