package com.ixdaro.tech.core.api.exceptions.service;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/** Thrown when an argument given to a service is invalid. */
public class BadArgumentException extends IxdaRoRuntimeException {

  private static final long serialVersionUID = 1L;

  /** @param message the message */
  public BadArgumentException(final String message) {
    super(message);
  }

  /**
   * @param message the message
   * @param cause the chained exception
   */
  public BadArgumentException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
