package com.ixdaro.tech.core.api.query;

/** Thrown when a kind of query is not supported. */
public class UnsupportedQueryException extends QueryException {

  private static final long serialVersionUID = 1L;

  /** @param message the message */
  public UnsupportedQueryException(final String message) {
    super(message);
  }
}
