package com.ixdaro.tech.core.api.exceptions.service;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/** Thrown when a service fails internally. */
public class InternalServiceException extends IxdaRoRuntimeException {

  private static final long serialVersionUID = 1L;

  /** @param message the message */
  public InternalServiceException(final String message) {
    super(message);
  }

  /**
   * @param message the message
   * @param cause the chained exception
   */
  public InternalServiceException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
