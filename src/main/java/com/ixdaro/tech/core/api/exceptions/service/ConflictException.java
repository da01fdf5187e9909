package com.ixdaro.tech.core.api.exceptions.service;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/** Thrown when a request conflicts with the current state. */
public class ConflictException extends IxdaRoRuntimeException {

  private static final long serialVersionUID = 1L;

  /** @param message the message */
  public ConflictException(final String message) {
    super(message);
  }
}
