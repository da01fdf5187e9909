package com.ixdaro.tech.core.avinternal.contributions;

/**
 * The same contributor as {@link com.ixdaro.tech.core.internal.contributions.IRegistryContributor},
 * under the package name some modules use.
 */
public interface IRegistryContributor
    extends com.ixdaro.tech.core.internal.contributions.IRegistryContributor {}
