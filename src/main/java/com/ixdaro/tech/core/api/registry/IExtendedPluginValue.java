package com.ixdaro.tech.core.api.registry;

/** A value created on demand by an {@link IExtendedPlugin}, through an {@link IFactoryValue}. */
public interface IExtendedPluginValue {

  /**
   * @return the key of the factory that creates this kind of value
   */
  String getType();
}
