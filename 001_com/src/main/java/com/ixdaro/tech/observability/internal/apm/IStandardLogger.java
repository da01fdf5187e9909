package com.ixdaro.tech.observability.internal.apm;

import java.util.List;
import java.util.Map;

import org.slf4j.event.Level;

/**
 * Interface designed to offer a standard set of utility logging methods designed around markers and structured
 * logging.
 */
public interface IStandardLogger {

    /**
     * Dispatch a message at the specified level with the specified message args
     * to the underlying slf4j2 logger.
     *
     * @param level              level at which the message will be logged
     * @param message            message text that will be formatted with the following args
     * @param messageArgs        format args
     */
    void log(final Level level, final String message, final Object... messageArgs);

    /**
     * Dispatch a message to the underlying slf4j2 logger.
     * The enhanced log also takes the additional attributes which will be added to the log to be sent.
     *
     * @param level              level at which the message will be logged
     * @param message            message text
     * @param addedAttributes    additional attributes
     */
    void log(final Level level, final String message, final List<Map.Entry<String, Object>> addedAttributes);

    /**
     * Dispatch an exception message to the underlying slf4j2 logger.
     * The enhanced log also takes the additional attributes which will be added to the log to be sent.
     *
     * @param level              level at which the message will be logged
     * @param message            message text
     * @param addedAttributes    additional attributes
     * @param ex                 exception to log
     */
    void log(final Level level, final String message, final List<Map.Entry<String, Object>> addedAttributes,
             final Throwable ex);

    /**
     * Log the given message at the specified level.
     * Log will be a structured log built with the {@link IStandardMarker} attached to it.
     *
     * @param level              level at which the message will be logged
     * @param marker             marker which filtered message fields
     * @param message            message text
     */
    void log(final Level level, final IStandardMarker marker, final String message);

    /**
     * Log a simple message at the specified level.
     *
     * @param level   log level to use.
     * @param message message to log.
     */
    void log(final java.util.logging.Level level, final String message);

    /**
     * Helper to log a message at the specified level with the specified throwable if any.
     *
     * @param level     log level to use.
     * @param message   message to log.
     * @param throwable throwable to log.
     */
    void log(final java.util.logging.Level level, final String message, final Throwable throwable);

    /**
     * @return <code>true</code> if the underlying logger has INFO level enabled.
     */
    boolean isInfoEnabled();

    /**
     * @return <code>true</code> if the underlying logger has DEBUG level enabled.
     */
    boolean isDebugEnabled();

    /**
     * @return <code>true</code> if the underlying logger has ERROR level enabled.
     */
    boolean isErrorEnabled();

    /**
     * @return <code>true</code> if the underlying logger has WARN level enabled.
     */
    boolean isWarnEnabled();
}
