/*
 * Registers the default literal-type plugin with the registry: its one contribution pairs the
 * ILiteralType interface with LiteralTypePlugin under the key "Default".
 */
package com.ixdaro.database.datastore.private_.contributions;

import com.ixdaro.database.api.types.ILiteralType;
import com.ixdaro.database.datastore.private_.type.impl.LiteralTypePlugin;
import com.ixdaro.tech.core.internal.contributions.IPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginContribution;

import java.util.Set;

/**
 * {@link IRegistryContributor} for the datastore module.
 *
 */
public class DatastoreRegistryContributor implements IRegistryContributor {

  @Override
  public Set<IPluginContribution> getPluginContributions() {
    // Set.of builds an immutable one-element set, so callers cannot add contributions to the
    // returned value.
    return Set.of(new PluginContribution(ILiteralType.class, LiteralTypePlugin.class, "Default"));
  }
}
