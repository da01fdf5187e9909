/*
 * Holds the version string that tracers are created with.
 */
package com.selsaren.version;

@SuppressWarnings("javadoc")
public class Versions {
  /** Version number. */
  public static final String VERSION = "6.0.13-sb3-20240304-232908-d347a27e";

  /**
   * Private, so this constants holder is never instantiated.
   */
  private Versions() {
    super();
  }
}
