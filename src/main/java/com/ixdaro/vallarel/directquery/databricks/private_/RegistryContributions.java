/*
 * Contributes DatabricksPlugin to the registry as a value for the Plugin type, which is how the
 * plugin becomes known to the application's plugin registry.
 */
package com.ixdaro.vallarel.directquery.databricks.private_;

import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.directquery.databricks.internal.DatabricksPlugin;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import java.util.Set;

/**
 * Registry contribution of the plugin.
 *
 */
public class RegistryContributions implements IRegistryContributor {

    /** Constructor. */
    public RegistryContributions(){
        // default constructor
    }

    @Override
    public Set<IPluginValueContribution> getPluginValueContributions(){
        // A single immutable contribution pairing the Plugin extension type with the Databricks
        // implementation class.
        return Set.of(
                new PluginValueContribution(Plugin.class, DatabricksPlugin.class)
        );
    }
}
