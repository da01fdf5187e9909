/*
 * Routes log calls from the program's logging interface to one SLF4J logger created from a class
 * or a name. Calls with a java.util.logging level are matched on the level name, and SLF4J levels
 * are matched on the enum constant. Lists of key/value context entries are reduced to their values
 * and passed as message arguments. A trailing cause is passed as the last argument, and markers
 * are unwrapped before the call.
 */
package com.ixdaro.tech.observability.internal.apm;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Implementation of {@link IStandardLogger} based on {@link Logger}
 *
 */
public final class StandardLogger implements IStandardLogger {

	/** The actual logger */
	private final Logger logger;

	public StandardLogger(final Class<?> clazz) {
		logger = LoggerFactory.getLogger(clazz);
	}

	public StandardLogger(final String loggerName) {
		logger = LoggerFactory.getLogger(loggerName);
	}

	@Override
	public void log(final Level logLevel, final String string, final Throwable cause) {
		// Matching is on getName(), so only the standard names below are logged: CONFIG is logged
		// as info, FINER as debug, and names such as ALL, OFF or a custom level's name fall into
		// the default branch and are dropped.
		switch (logLevel.getName()) {
			case "SEVERE" -> logger.error(string, cause);
			case "WARNING" -> logger.warn(string, cause);
			case "CONFIG", "INFO" -> logger.info(string, cause);
			case "FINE", "FINER" -> logger.debug(string, cause);
			case "FINEST" -> logger.trace(string, cause);
			default -> {
				// Case not expected. Do nothing.
			}
		}
	}

	@Override
	public void log(final org.slf4j.event.Level logLevel, final String string, final Object... args) {
		switch (logLevel) {
			case TRACE -> logger.trace(string, args);
			case DEBUG -> logger.debug(string, args);
			case INFO -> logger.info(string, args);
			case WARN -> logger.warn(string, args);
			case ERROR -> logger.error(string, args);
			default -> {
				// Case not expected. Do nothing.
			}
		}
	}

	@Override
	public void log(
			final org.slf4j.event.Level logLevel,
			final String string,
			final List<Map.Entry<String, Object>> contextValues) {
		// Only the entry values reach SLF4J and the keys are discarded, so the message must use
		// one {} placeholder per entry in list order.
		final Object[] values = getValues(contextValues);

		switch (logLevel) {
			case TRACE -> logger.trace(string, values);
			case DEBUG -> logger.debug(string, values);
			case INFO -> logger.info(string, values);
			case WARN -> logger.warn(string, values);
			case ERROR -> logger.error(string, values);
			default -> {
				// Case not expected. Do nothing.
			}
		}
	}

	@Override
	public void log(
			final org.slf4j.event.Level logLevel,
			final String string,
			final List<Map.Entry<String, Object>> contextValues,
			final Throwable cause) {
		final Object[] contextArgs = getValues(contextValues);
		// copyOf adds one extra null slot, which is then filled with the cause. For example, two
		// context values give an array of three with the cause at index 2, and SLF4J uses a
		// trailing Throwable that no placeholder consumes as the logged exception.
		final Object[] values = Arrays.copyOf(contextArgs, contextArgs.length + 1);
		values[values.length - 1] = cause;

		switch (logLevel) {
			case TRACE -> logger.trace(string, values);
			case DEBUG -> logger.debug(string, values);
			case INFO -> logger.info(string, values);
			case WARN -> logger.warn(string, values);
			case ERROR -> logger.error(string, values);
			default -> {
				// Case not expected. Do nothing.
			}
		}
	}

	@Override
	public void log(
			final org.slf4j.event.Level logLevel,
			final IStandardMarker marker,
			final String string) {
		// The wrapped SLF4J marker is passed as is, and AActionMonitor checks it for null before
		// calling this overload.
		final Marker logMarker = marker.getMarker();

		switch (logLevel) {
			case TRACE -> logger.trace(logMarker, string);
			case DEBUG -> logger.debug(logMarker, string);
			case INFO -> logger.info(logMarker, string);
			case WARN -> logger.warn(logMarker, string);
			case ERROR -> logger.error(logMarker, string);
			default -> {
				// Case not expected. Do nothing.
			}
		}
	}

	@Override
	public void log(final Level logLevel, final String string) {
		// The mapping is the same as in the three-argument overload with a cause, and unknown
		// level names are ignored in the same way.
		switch (logLevel.getName()) {
			case "SEVERE" -> logger.error(string);
			case "WARNING" -> logger.warn(string);
			case "CONFIG", "INFO" -> logger.info(string);
			case "FINE", "FINER" -> logger.debug(string);
			case "FINEST" -> logger.trace(string);
			default -> {
				// Case not expected. Do nothing.
			}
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

	/**
	 * Keeps list order and returns an empty array for an empty list. For example, [("size", 3),
	 * ("cube", "c1")] becomes [3, "c1"].
	 */
	private Object[] getValues(final List<Map.Entry<String, Object>> contextValues) {
		return contextValues
				.stream()
				.map(Map.Entry::getValue)
				.<Object>toArray();
	}

}
