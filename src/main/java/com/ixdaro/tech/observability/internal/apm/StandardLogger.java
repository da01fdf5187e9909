/*
 * Adapts calls to a single SLF4J logger, created once in the constructor and shared by every
 * method. Calls that take a java.util.logging level convert it with LoggingUtils.getSlf4jLevel
 * first and drop the message when no SLF4J level matches. Calls that take context values pass only
 * the entry values, in list order, as message arguments.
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
 * Logger to report log messages according to levels.
 */
public final class StandardLogger implements IStandardLogger {


    private final Logger logger;

    /**
     * Constructor based on class.
     *
     * @param clazz the class
     */
    public StandardLogger(final Class<?> clazz) {
        this.logger = LoggerFactory.getLogger(clazz);
    }

    /**
     * Constructor based on name.
     *
     * @param loggerName the name
     */
    public StandardLogger(final String loggerName) {
        this.logger = LoggerFactory.getLogger(loggerName);
    }

    @Override
    public void log(final Level logLevel, final String string, final Throwable cause) {
        // A null result covers JUL levels outside the mapped names, such as OFF or ALL, and any
        // custom level name.
        final var slf4jLevel = LoggingUtils.getSlf4jLevel(logLevel);
        // Unmapped levels are skipped quietly instead of falling back to a default level.
        if (slf4jLevel != null) {
            logger.atLevel(slf4jLevel).setCause(cause).log(string);
        }
    }

    @Override
    public void log(final org.slf4j.event.Level logLevel, final String string, final Object... args) {
        // The args fill the message's {} placeholders in order.
        switch (logLevel) {
            case TRACE -> logger.trace(string, args);
            case DEBUG -> logger.debug(string, args);
            case INFO -> logger.info(string, args);
            case WARN -> logger.warn(string, args);
            case ERROR -> logger.error(string, args);
            default -> {
                // no-op
            }
        }
    }

    @Override
    public void log(
            final org.slf4j.event.Level logLevel,
            final String string,
            final List<Map.Entry<String, Object>> contextValues) {
        // Returning early when the level is disabled avoids building the argument array for
        // nothing.
        if (!logger.isEnabledForLevel(logLevel)) {
            return;
        }

        // Keys are discarded, so entries [("user","bob"),("n",3)] with "{} ran {}" log as "bob ran
        // 3".
        final var args = getValues(contextValues);
        switch (logLevel) {
            case TRACE -> logger.trace(string, args);
            case DEBUG -> logger.debug(string, args);
            case INFO -> logger.info(string, args);
            case WARN -> logger.warn(string, args);
            case ERROR -> logger.error(string, args);
            default -> {
                //NOP
            }
        }
    }

    @Override
    public void log(
            final org.slf4j.event.Level logLevel,
            final String string,
            final List<Map.Entry<String, Object>> contextValues,
            final Throwable cause) {
        if (logger.isEnabledForLevel(logLevel)) {
            // The cause goes through setCause, so it is not taken as a placeholder argument.
            final LoggingEventBuilder logBuilder = logger.atLevel(logLevel).setMessage(string).setCause(cause);
            // Values are added one by one in list order, and keys are ignored just as in the
            // overload above.
            contextValues.forEach(entry -> logBuilder.addArgument(entry.getValue()));
            logBuilder.log();
        }
    }

    @Override
    public void log(final org.slf4j.event.Level logLevel, final IStandardMarker marker, final String string) {
        // The marker is read before the switch, so it is fetched even when no branch logs.
        final Marker logMarker = marker.getMarker();
        switch (logLevel) {
            case TRACE -> logger.trace(logMarker, string);
            case DEBUG -> logger.debug(logMarker, string);
            case INFO -> logger.info(logMarker, string);
            case WARN -> logger.warn(logMarker, string);
            case ERROR -> logger.error(logMarker, string);
            default -> {
                // no-op
            }
        }
    }

    @Override
    public void log(final java.util.logging.Level logLevel, final String string) {
        // This uses the same JUL-to-SLF4J mapping as the overload with a cause, just without one.
        final var slf4jLevel = LoggingUtils.getSlf4jLevel(logLevel);
        if (slf4jLevel != null) {
            logger.atLevel(slf4jLevel).log(string);
        }
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    @Override
    public boolean isEnabledForLevel(final org.slf4j.event.Level logLevel) {
        return logger.isEnabledForLevel(logLevel);
    }

    /**
     * Returns the values of the given context map.
     *
     * @param contextValues The map to extract the values from
     * @return The values of the given context map
     */
    private Object[] getValues(final List<Map.Entry<String, Object>> contextValues) {
        // The array order follows the list order, which sets which placeholder each value fills.
        return contextValues.stream().map(Map.Entry::getValue).toArray();
    }

}
