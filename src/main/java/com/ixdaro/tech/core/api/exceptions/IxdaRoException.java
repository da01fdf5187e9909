package com.ixdaro.tech.core.api.exceptions;

import com.ixdaro.tech.core.internal.log.MessageUtil;

/** Base checked exception of the project. */
public class IxdaRoException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param messageKey the message pattern ({@link java.text.MessageFormat} style)
   * @param parameters the parameters substituted in the pattern
   */
  public IxdaRoException(final String messageKey, final Object... parameters) {
    super(MessageUtil.formMessage(messageKey, parameters));
  }

  /**
   * @param cause the chained exception
   * @param messageKey the message pattern
   * @param parameters the parameters substituted in the pattern
   */
  public IxdaRoException(
      final Throwable cause, final String messageKey, final Object... parameters) {
    super(MessageUtil.formMessage(messageKey, parameters), cause);
  }

  /** Constructor. */
  public IxdaRoException() {
    super();
  }

  /** @param message the message */
  public IxdaRoException(final String message) {
    super(message);
  }

  /**
   * @param message the message
   * @param cause the chained exception
   */
  public IxdaRoException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /** @param cause the chained exception */
  public IxdaRoException(final Throwable cause) {
    super(cause);
  }
}
