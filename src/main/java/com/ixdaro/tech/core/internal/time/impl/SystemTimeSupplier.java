/*
 * Gives the local wall-clock time through System.currentTimeMillis, from one shared instance,
 * since the constructor is private.
 */
package com.ixdaro.tech.core.internal.time.impl;

import com.ixdaro.tech.core.internal.time.ITimeSupplier;

/** The clock of the JVM. */
public final class SystemTimeSupplier implements ITimeSupplier {

  /** The instance. */
  public static final SystemTimeSupplier INSTANCE = new SystemTimeSupplier();

  private SystemTimeSupplier() {}

  @Override
  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }
}
