/*
 * Adapts one SLF4J Logger, fixed at construction, to the IStandardLogger interface by mapping each
 * call's level onto the matching SLF4J method. Levels arrive either as java.util.logging Level
 * objects, matched by name, or as SLF4J Level enum values. The variants take a throwable,
 * positional format arguments, key-value context whose values become arguments, or a marker. A
 * level that matches no case is dropped silently.
 */
package com.ixdaro.tech.observability.internal.apm;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.spi.LoggingEventBuilder;

/**
 * Standard logger used in IxdaRo projects.
 */
public final class StandardLogger implements IStandardLogger {

    /**
     * The single backing logger; every log and is-enabled call delegates to it.
     */
    private final Logger logger;

    public StandardLogger(final Class<?> clazz) {
        this.logger = LoggerFactory.getLogger(clazz);
    }

    public StandardLogger(final String loggerName) {
        this.logger = LoggerFactory.getLogger(loggerName);
    }

    @Override
    public void log(Level logLevel, String message, Throwable cause) {
        // Because the match is on getName(), only levels whose name is one of the seven listed
        // route anywhere; OFF, ALL or a custom Level with another name hits the default case and
        // logs nothing. CONFIG joins INFO, and FINE and FINER both go to DEBUG.
        switch (logLevel.getName()) {
            case "SEVERE":
                this.logger.error(message, cause);
                break;
            case "WARNING":
                this.logger.warn(message, cause);
                break;
            case "CONFIG":
            case "INFO":
                this.logger.info(message, cause);
                break;
            case "FINE":
            case "FINER":
                this.logger.debug(message, cause);
                break;
            case "FINEST":
                this.logger.trace(message, cause);
                break;
            default:
                break;
        }
    }

    @Override
    public void log(org.slf4j.event.Level logLevel, String message, Object... args) {
        // A null level throws NullPointerException on the enum switch; the args fill the message's
        // "{}" placeholders in order.
        switch(logLevel) {
            case ERROR:
                this.logger.error(message, args);
                break;
            case WARN:
                this.logger.warn(message, args);
                break;
            case INFO:
                this.logger.info(message, args);
                break;
            case DEBUG:
                this.logger.debug(message, args);
                break;
            case TRACE:
                this.logger.trace(message, args);
                break;
            default:
                break;
        }
    }

    @Override
    public void log(org.slf4j.event.Level logLevel, String message, List<Map.Entry<String, Object>> contextValues) {
        // Checking the level first skips building the argument array when nothing would be
        // written.
        if (!this.logger.isEnabledForLevel(logLevel)) {
            return;
        }
        // Map keys are discarded and only the values, in list order, become format arguments, so
        // [("count",3),("size",7)] with "{} of {}" yields "3 of 7".
        final Object[] values = getValues(contextValues);
        switch(logLevel) {
            case ERROR:
                this.logger.error(message, values);
                break;
            case WARN:
                this.logger.warn(message, values);
                break;
            case INFO:
                this.logger.info(message, values);
                break;
            case DEBUG:
                this.logger.debug(message, values);
                break;
            case TRACE:
                this.logger.trace(message, values);
                break;
            default:
                break;
        }
    }

    @Override
    public void log(org.slf4j.event.Level logLevel, String message, List<Map.Entry<String, Object>> contextValues,
            Throwable cause) {
        if (this.logger.isEnabledForLevel(logLevel)) {
            // The builder carries the message, the cause and each context value as the next
            // positional argument in list order, with keys ignored; nothing is built when the
            // level is disabled.
            final LoggingEventBuilder logBuilder = this.logger.atLevel(logLevel).setMessage(message).setCause(cause);
            contextValues.forEach(entry -> {
                logBuilder.addArgument(entry.getValue());
            });
            logBuilder.log();
        }
    }

    @Override
    public void log(org.slf4j.event.Level logLevel, IStandardMarker marker, String message) {
        // A StandardMarker that never had a value added returns null here.
        final Marker logMarker = marker.getMarker();
        switch (logLevel) {
            case ERROR:
                this.logger.error(logMarker, message);
                break;
            case WARN:
                this.logger.warn(logMarker, message);
                break;
            case INFO:
                this.logger.info(logMarker, message);
                break;
            case DEBUG:
                this.logger.debug(logMarker, message);
                break;
            case TRACE:
                this.logger.trace(logMarker, message);
                break;
            default:
                break;
        }
    }

    @Override
    public void log(Level logLevel, String message) {
        // Same name-based mapping as the throwable variant, with no cause attached.
        switch (logLevel.getName()) {
            case "SEVERE":
                this.logger.error(message);
                break;
            case "WARNING":
                this.logger.warn(message);
                break;
            case "INFO":
            case "CONFIG":
                this.logger.info(message);
                break;
            case "FINE":
            case "FINER":
                this.logger.debug(message);
                break;
            case "FINEST":
                this.logger.trace(message);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isInfoEnabled() {
        return this.logger.isInfoEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return this.logger.isDebugEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return this.logger.isErrorEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return this.logger.isWarnEnabled();
    }

    /**
     * Extracts only the entry values into an Object array in list order; an empty list gives an
     * empty array.
     */
    private Object[] getValues(final List<Map.Entry<String, Object>> contextValues) {
        return contextValues.stream().map(Map.Entry::getValue).toArray();
    }
}
