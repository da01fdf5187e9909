package com.ixdaro.tech.core.api.exceptions.service;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/** Thrown when a requested element does not exist. */
public class NotFoundException extends IxdaRoRuntimeException {

  private static final long serialVersionUID = 1L;

  /** @param message the message */
  public NotFoundException(final String message) {
    super(message);
  }

  /**
   * @param message the message
   * @param cause the chained exception
   */
  public NotFoundException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
