package com.ixdaro.tech.core.internal.time.impl;

import com.ixdaro.tech.core.internal.time.INanoTimeSupplier;
import com.ixdaro.tech.core.internal.time.ITimeSupplier;

/** The clocks of the JVM. */
public final class SystemTimeSupplier implements ITimeSupplier, INanoTimeSupplier {

  /** The instance. */
  public static final SystemTimeSupplier INSTANCE = new SystemTimeSupplier();

  private SystemTimeSupplier() {}

  @Override
  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  @Override
  public long nanoTime() {
    return System.nanoTime();
  }
}
