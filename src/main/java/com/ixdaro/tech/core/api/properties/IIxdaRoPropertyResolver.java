package com.ixdaro.tech.core.api.properties;

/** Fetches the raw value of a property from where properties are set. */
@FunctionalInterface
public interface IIxdaRoPropertyResolver {

  /** Resolver reading the JVM system properties. */
  IIxdaRoPropertyResolver SYSTEM = property -> System.getProperty(property.getKey());

  /**
   * @param property the property
   * @return its raw value, or {@code null} when it is not set
   */
  Object fetch(IIxdaRoProperty property);
}
