package com.ixdaro.tech.core.internal.properties;

import com.ixdaro.tech.core.api.properties.IIxdaRoProperty;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Internal properties, not meant to be changed by users. */
@Getter
@RequiredArgsConstructor
public enum IxdaRoInternalProperty implements IIxdaRoProperty {

  /** When {@code true}, a partner identifier given by the user to Databricks is kept. */
  OVERRIDE_DATABRICKS_PARTNER_IDENTIFIERS("ixdaro.internal.databricks.overridePartnerIdentifiers");

  /** The system property name. */
  private final String key;

  @Override
  public String toString() {
    return key;
  }
}
