package com.ixdaro.tech.core.internal.log;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs a message either on the old logger of a class (named after the class) or on the new
 * shared logger of its domain: the old one is used while it is configured with an explicit level,
 * so that existing logging configurations keep working.
 */
public final class LoggerSwitcher {

  private LoggerSwitcher() {}

  /**
   * @param oldLogger the logger named after the class
   * @param newLogger the logger of the domain
   * @return the logger to use
   */
  static Logger choose(final Logger oldLogger, final Logger newLogger) {
    return oldLogger != null && oldLogger.getLevel() != null ? oldLogger : newLogger;
  }

  private static void log(
      final Level level,
      final Logger oldLogger,
      final Logger newLogger,
      final Supplier<String> message,
      final Throwable thrown) {
    final Logger logger = choose(oldLogger, newLogger);
    if (logger.isLoggable(level)) {
      if (thrown == null) {
        logger.log(level, message);
      } else {
        logger.log(level, thrown, message);
      }
    }
  }

  /** Logs at {@link Level#SEVERE}. */
  public static void severe(
      final Logger oldLogger, final Logger newLogger, final Supplier<String> message) {
    log(Level.SEVERE, oldLogger, newLogger, message, null);
  }

  /** Logs at {@link Level#WARNING}. */
  public static void warning(
      final Logger oldLogger, final Logger newLogger, final Supplier<String> message) {
    log(Level.WARNING, oldLogger, newLogger, message, null);
  }

  /** Logs at {@link Level#WARNING} with an exception. */
  public static void warning(
      final Logger oldLogger,
      final Logger newLogger,
      final Supplier<String> message,
      final Throwable thrown) {
    log(Level.WARNING, oldLogger, newLogger, message, thrown);
  }

  /** Logs at {@link Level#INFO}. */
  public static void info(
      final Logger oldLogger, final Logger newLogger, final Supplier<String> message) {
    log(Level.INFO, oldLogger, newLogger, message, null);
  }

  /** Logs at {@link Level#FINE}. */
  public static void fine(
      final Logger oldLogger, final Logger newLogger, final Supplier<String> message) {
    log(Level.FINE, oldLogger, newLogger, message, null);
  }
}
