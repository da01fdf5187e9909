package com.ixdaro.tech.core.internal.contributions;

import java.util.Set;

/**
 * Gives the {@link com.ixdaro.tech.core.api.registry.Registry} what one module contributes. A
 * contributor overrides only the kinds it has; the others are empty.
 */
public interface IRegistryContributor {

  /**
   * @return the plugins (containers of values) of this module
   */
  default Set<? extends IPluginContribution> getPluginContributions() {
    return Set.of();
  }

  /**
   * @return the plugin values of this module
   */
  default Set<? extends IPluginValueContribution> getPluginValueContributions() {
    return Set.of();
  }

  /**
   * @return the implementation types of this module
   */
  default Set<? extends ITypeContribution> getTypeContributions() {
    return Set.of();
  }

  /**
   * @return the extended plugins of this module
   */
  default Set<? extends IExtendedPluginContribution> getExtendedPluginContributions() {
    return Set.of();
  }
}
