package com.ixdaro.tech.core.api.exceptions;

/** Base unchecked exception of the project. */
public class IxdaRoRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /** Constructor. */
  public IxdaRoRuntimeException() {
    super();
  }

  /** @param message the message */
  public IxdaRoRuntimeException(final String message) {
    super(message);
  }

  /**
   * @param message the message
   * @param cause the chained exception
   */
  public IxdaRoRuntimeException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /** @param cause the chained exception */
  public IxdaRoRuntimeException(final Throwable cause) {
    super(cause);
  }
}
