package com.ixdaro.tech.core.api.properties;

/** A configuration property, read through {@link PropertyRegistry}. */
public interface IIxdaRoProperty {

  /** @return the key under which the property is set (a system property name) */
  String getKey();
}
