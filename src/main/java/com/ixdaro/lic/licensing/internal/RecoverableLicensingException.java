package com.ixdaro.lic.licensing.internal;

/** A licensing failure that a later attempt may not meet again, such as a refused licence server request. */
public class RecoverableLicensingException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   *
   * @param message the reason of the failure
   */
  public RecoverableLicensingException(String message) {
    super(message);
  }
}
