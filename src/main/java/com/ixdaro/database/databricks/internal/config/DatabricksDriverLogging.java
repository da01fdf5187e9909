package com.ixdaro.database.databricks.internal.config;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.databricks.jdbc.log.JdbcLoggerFactory;
import com.databricks.jdbc.log.JulLogger;

/**
 * Routes the Databricks JDBC driver logging through SLF4J and reports when the driver still logs
 * through {@code java.util.logging}.
 */
final class DatabricksDriverLogging {

	static final String SLF4J_LOGGER_IMPL = "SLF4JLOGGER";

	static final String JUL_LOGGER_IMPL = "JDKLOGGER";

	private DatabricksDriverLogging() {
	}

	/**
	 * Selects SLF4J as the driver logging implementation when none is configured.
	 *
	 * <p>An explicit choice of {@code java.util.logging} is kept as is. Otherwise, an error is logged
	 * if the driver nevertheless logs through {@code java.util.logging}.
	 */
	static void routeThroughSlf4j() {
		final String configured = System.getProperty("com.databricks.jdbc.loggerImpl");
		// The property is set only when absent. Any other explicit value, including the SLF4J one,
		// is left untouched and still goes through the check below.
		if (configured == null) {
			System.setProperty("com.databricks.jdbc.loggerImpl", SLF4J_LOGGER_IMPL);
		} else if (JUL_LOGGER_IMPL.equalsIgnoreCase(configured.strip())) {
			// An explicit choice of java.util.logging is respected.
			return;
		}
		// Check the implementation actually chosen by the driver.
		if (JdbcLoggerFactory.getLogger(DatabricksDriverLogging.class.getName())
				instanceof JulLogger) {
			DatabaseLoggerConstants.DRIVER_MANAGER_LOGGER.log(java.util.logging.Level.SEVERE,
					"The Databricks JDBC driver is logging through java.util.logging while the rest of"
							+ " Vallarel logs through SLF4J. The driver chose its logging implementation before"
							+ " Vallarel could configure it, so restart the JVM with -D{0}={1} to route the driver"
							+ " logging through SLF4J.",
					new Object[] {"com.databricks.jdbc.loggerImpl",
					SLF4J_LOGGER_IMPL});
		}
	}
}
