/*
 * Registers the Dremio dialect provider as a plugin value of the DirectQuery dialect-provider
 * interface, so the generic JDBC connector can select it by its key.
 */
package com.ixdaro.database.jdbcdremio.private_.contributions;

import com.ixdaro.database.jdbc.api.IDirectQuerySqlDialectProvider;
import com.ixdaro.database.jdbcdremio.internal.DremioSqlDialectProvider;
import com.ixdaro.tech.core.internal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import java.util.Set;

/** {@link IRegistryContributor} for the Dremio dialect: its provider, under the key "Dremio". */
public class DremioRegistryContributor implements IRegistryContributor {

  /**
   * Contributes exactly one plugin value and passes the provider class rather than an instance.
   */
  @Override
  public Set<IPluginValueContribution> getPluginValueContributions() {
    // Set.of gives an unmodifiable set, so callers cannot add contributions to it.
    return Set.of(
        new PluginValueContribution(
            IDirectQuerySqlDialectProvider.class, DremioSqlDialectProvider.class));
  }
}
