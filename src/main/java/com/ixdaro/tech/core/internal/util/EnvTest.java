package com.ixdaro.tech.core.internal.util;

/** Guards code meant to run only in tests. */
public final class EnvTest {

  private EnvTest() {}

  /** @throws IllegalStateException when no test framework is on the call stack */
  public static void ensureCalledWithinTests() {
    final boolean inTest = StackWalker.getInstance()
        .walk(frames -> frames.anyMatch(f -> f.getClassName().startsWith("org.junit.")));
    if (!inTest) {
      throw new IllegalStateException("This method can only be called within tests.");
    }
  }
}
