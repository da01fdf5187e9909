package com.ixdaro.lic.licensing.internal;

import java.time.LocalDate;
import java.util.Properties;

/**
 * A licence as the licence server granted it: its expiry date and the components it enables.
 *
 * <p>The server answers with properties lines: {@code expiry=YYYY-MM-DD} and {@code datastore=true|false}.
 */
public final class IxdaRoLicense {

  private final LocalDate expiry;

  private final boolean datastoreEnabled;

  IxdaRoLicense(Properties grant) {
    this.expiry = LocalDate.parse(grant.getProperty("expiry"));
    this.datastoreEnabled = Boolean.parseBoolean(grant.getProperty("datastore"));
  }

  /** @return the last day the licence is valid */
  public LocalDate getExpiry() {
    return expiry;
  }

  /** @return whether the licence enables the 'datastore' component (more than one store a schema) */
  public boolean getDatastoreEnabled() {
    return datastoreEnabled;
  }
}
