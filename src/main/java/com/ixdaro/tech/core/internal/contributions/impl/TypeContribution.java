package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.internal.contributions.ITypeContribution;

/**
 * Contribution of the implementation class created for an interface.
 *
 * @param intf the interface
 * @param implementationClass the implementation class
 * @param key the key of the contribution
 */
public record TypeContribution(Class<?> intf, Class<?> implementationClass, String key)
    implements ITypeContribution {

  @Override
  public Class<?> getInterface() {
    return this.intf;
  }

  @Override
  public Class<?> getImplementationClass() {
    return this.implementationClass;
  }
}
