package com.ixdaro.tech.core.api.query;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

/** Thrown when a query fails. */
public class QueryException extends IxdaRoException {

  private static final long serialVersionUID = 1L;

  /** @param message the message */
  public QueryException(final String message) {
    super(message);
  }
}
