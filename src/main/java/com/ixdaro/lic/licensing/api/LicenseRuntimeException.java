package com.ixdaro.lic.licensing.api;

/** Thrown when the licence does not allow what is asked: missing, expired or lacking a component. */
public class LicenseRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   *
   * @param message what the licence does not allow
   */
  public LicenseRuntimeException(String message) {
    super(message);
  }
}
