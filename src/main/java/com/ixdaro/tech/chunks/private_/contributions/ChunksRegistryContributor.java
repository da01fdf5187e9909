package com.ixdaro.tech.chunks.private_.contributions;

import com.ixdaro.tech.chunks.internal.pool.IPoolFactory;
import com.ixdaro.tech.chunks.internal.pool.impl.PoolFactoryPlugin;
import com.ixdaro.tech.core.internal.contributions.IPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginContribution;

import java.util.Set;

/** {@link IRegistryContributor} for the chunks module: the pool factories the thread pools are made by. */
public class ChunksRegistryContributor implements IRegistryContributor {

  @Override
  public Set<IPluginContribution> getPluginContributions() {
    return Set.of(new PluginContribution(IPoolFactory.class, PoolFactoryPlugin.class, "Default"));
  }
}
