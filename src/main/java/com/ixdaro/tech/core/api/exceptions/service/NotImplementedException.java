package com.ixdaro.tech.core.api.exceptions.service;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/** Thrown when an operation is not implemented. */
public class NotImplementedException extends IxdaRoRuntimeException {

  private static final long serialVersionUID = 1L;

  /** @param message the message */
  public NotImplementedException(final String message) {
    super(message);
  }

  /**
   * @param message the message
   * @param cause the chained exception
   */
  public NotImplementedException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
