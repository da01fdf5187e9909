package com.ixdaro.tech.core.internal.util;

/** Helpers on exceptions. */
public final class ErrorUtil {

  private ErrorUtil() {}

  /**
   * @param error an exception
   * @param cause a type of exception
   * @return whether the exception or one of its causes is of that type
   */
  public static boolean causedBy(final Throwable error, final Class<? extends Throwable> cause) {
    for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
      if (cause.isInstance(t)) {
        return true;
      }
    }
    return false;
  }
}
