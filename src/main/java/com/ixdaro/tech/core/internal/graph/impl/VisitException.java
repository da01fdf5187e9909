package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

/** Thrown when a graph visit fails. */
public class VisitException extends IxdaRoException {

  private static final long serialVersionUID = 1L;

  /** @param message the message */
  public VisitException(final String message) {
    super(message);
  }
}
