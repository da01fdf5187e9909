package com.ixdaro.tech.core.api.registry;

/**
 * A factory registered in an {@link IExtendedPlugin} under a key.
 *
 * @param <T> the type of the created objects
 */
public interface IFactoryValue<T> extends IFactory<T>, IPluginValue {

  /**
   * @return the description given at registration
   */
  String getDescription();
}
