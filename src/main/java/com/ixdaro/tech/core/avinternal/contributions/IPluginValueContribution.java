package com.ixdaro.tech.core.avinternal.contributions;

/**
 * The same contribution as {@link
 * com.ixdaro.tech.core.internal.contributions.IPluginValueContribution}, under the package name
 * some modules use.
 */
public interface IPluginValueContribution
    extends com.ixdaro.tech.core.internal.contributions.IPluginValueContribution {}
