package com.ixdaro.tech.chunks.internal.pool.impl;

import com.ixdaro.tech.chunks.internal.pool.IPoolFactory;
import com.ixdaro.tech.core.api.registry.IPlugin;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.registry.impl.Plugin;

public class PoolFactoryPlugin extends Plugin<IPoolFactory> {
    /** Default constructor */
    public PoolFactoryPlugin() {
        // Registers the default pool factory in this plugin.
        this.add(new DefaultPoolFactory());
    }

    /**
     * @param poolId
     *            The ID of the factory
     * @return The factory corresponding to this ID, or the default one if there is none
     */
    public static IPoolFactory getFactory(String poolId) {
        @SuppressWarnings("unchecked")
        final IPlugin<IPoolFactory> plugin = Registry.getPlugin(IPoolFactory.class);
        // Any id that is not a registered key falls back to the factory registered under
        // "DEFAULT_POOL".
        return plugin.keys().contains(poolId)
                ? plugin.valueOf(poolId)
                : plugin.valueOf("DEFAULT_POOL");
    }
}
