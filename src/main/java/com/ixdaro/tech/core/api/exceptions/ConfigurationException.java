package com.ixdaro.tech.core.api.exceptions;

import lombok.Getter;

/** Thrown when a configuration is wrong; carries a hint on how to fix it. */
@Getter
public class ConfigurationException extends IxdaRoRuntimeException {

  private static final long serialVersionUID = 1L;

  /** How to fix the configuration. */
  private final String solution;

  /**
   * @param message what is wrong
   * @param solution how to fix it
   */
  public ConfigurationException(final String message, final String solution) {
    this(message, solution, null);
  }

  /**
   * @param message what is wrong
   * @param solution how to fix it
   * @param cause the chained exception
   */
  public ConfigurationException(
      final String message, final String solution, final Throwable cause) {
    super(solution == null ? message : message + " " + solution.strip(), cause);
    this.solution = solution;
  }
}
