package com.ixdaro.tech.observability.internal.apm;

import java.util.List;
import java.util.Map;

import org.slf4j.event.Level;

/** Defines the standard logging interface. */
public interface IStandardLogger {

  /**
   * Generic log method.
   *
   * @param logLevel  target log level to capture current extent of log trails
   * @param pattern   format string with parameter {@link java.util.Formatter}
   * @param arguments variable arguments included in log message
   */
  void log(Level logLevel, String pattern, Object... arguments);

  /**
   * Log function that explicitly captures a list of key-value pairs that are meaningful in the
   * context of the log message.
   *
   * @param logLevel  target log level to capture current extent of log trails
   * @param pattern   format string with parameter {@link java.util.Formatter}
   * @param keyValues a list of key-value pairs characterizing the context of log entry (can be
   *                  empty list)
   */
  void log(Level logLevel, String pattern, List<Map.Entry<String, Object>> keyValues);

  /**
   * Log function that explicitly captures a list of key-value pairs that are meaningful in the
   * context of the log message together with log of root exception (main consumer are threaded
   * tasks that raise error and need to capture exception context)
   *
   * @param logLevel  target log level to capture current extent of log trails
   * @param pattern   format string with parameter {@link java.util.Formatter}
   * @param keyValues a list of key-value pairs characterizing the context of log entry (can be
   *                  empty list)
   * @param cause     error that triggered task execution issue
   */
  void log(Level logLevel, String pattern, List<Map.Entry<String, Object>> keyValues, Throwable cause);

  /**
   * Log method for structured logging, capturing key value pairs surfaced by standard or custom
   * markers if the logger is configured to handle this type of event.
   *
   * @param logLevel target log level to capture current extent of log trails
   * @param marker   structured log (non-null only in the context of specialized loggers)
   * @param pattern  format string with parameter {@link java.util.Formatter}
   */
  void log(Level logLevel, IStandardMarker marker, String pattern);

  /**
   * Generic log method.
   *
   * @param logLevel target log level to capture current extent of log trails
   * @param message  text message to be logged
   */
  void log(java.util.logging.Level logLevel, String message);

  /**
   * Log function that explicitly captures root error that impacted task execution.
   *
   * @param logLevel target log level to capture current extent of log trails
   * @param message  text message to be logged
   * @param cause    error that triggered task execution issue
   */
  void log(java.util.logging.Level logLevel, String message, Throwable cause);

  /**
   * Test whether log level is enabled to pass through to logger.
   *
   * @return <code>true</code> if logger accepts this event, <code>false</code> otherwise.
   */
  boolean isInfoEnabled();

  /**
   * Test whether log level is enabled to pass through to logger.
   *
   * @return <code>true</code> if logger accepts this event, <code>false</code> otherwise.
   */
  boolean isDebugEnabled();

  /**
   * Test whether log level is enabled to pass through to logger.
   *
   * @return <code>true</code> if logger accepts this event, <code>false</code> otherwise.
   */
  boolean isErrorEnabled();

  /**
   * Test whether log level is enabled to pass through to logger.
   *
   * @return <code>true</code> if logger accepts this event, <code>false</code> otherwise.
   */
  boolean isWarnEnabled();

  /**
   * Test whether log level is enabled to pass through to logger.
   *
   * @param logLevel log level event.
   * @return <code>true</code> if logger accepts this event, <code>false</code> otherwise.
   */
  boolean isEnabledForLevel(Level logLevel);
}
