package com.ixdaro.tech.core.internal.contributions;

/** Contributes the implementation class created for an interface. */
public interface ITypeContribution {

  /**
   * @return the interface
   */
  Class<?> getInterface();

  /**
   * @return the implementation class, instantiated through its no-argument constructor
   */
  Class<?> getImplementationClass();
}
