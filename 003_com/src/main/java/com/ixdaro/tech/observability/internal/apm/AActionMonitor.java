package com.ixdaro.tech.observability.internal.apm;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.event.Level;

/**
 * Abstract implementation of action monitor
 *
 */
public abstract class AActionMonitor {

	/** Type of monitoring beans in JMX tree. */
	public static final String MONITORING_TYPE = "Monitoring";

	/** Decomposable name for the parent node of per-service monitoring beans in JMX tree. */
	public static final String MONITORING_NODE = "type=" + MONITORING_TYPE;

	/** Host-dependent universal line separator. */
	public static final String LINE_SEPARATOR = System.lineSeparator();

	/** The number of nanoseconds for 1 millisecond, which is the unit used when reporting query completion times. */
	public static final long ONE_MILLISEC_INTO_NANOSEC = 1_000_000;

	/** Default size for the initial content of string builders used to create monitoring reports. */
	private static final int DEFAULT_STRING_BUILDER_SIZE = 1000;

	/** Constant to be reported as value for the 'Status' field when action has not yet started. */
	private static final String STATUS_NOT_STARTED = "not started";

	/**
	 * Constant to be reported as value for the 'Status' field when action has started but is not yet completed.
	 */
	private static final String STATUS_IN_PROGRESS = "in progress";

	/**
	 * Constant to be reported as value for the 'Status' field when action has completed without any exception.
	 */
	private static final String STATUS_COMPLETED_OK = "completed OK";

	/**
	 * Constant to be reported as value for the 'Status' field when action has thrown some exception.
	 */
	private static final String STATUS_COMPLETED_KO_FORMAT = "completed KO [(%s) %s]";

	/** Constant defined to separate different values within a report */
	protected static final String VALUES_SEP = ", ";

	/** Constant defined to separate fields inside a header */
	protected static final String HEADER_VALUES_SEP = "|";

	/** Constant defined to indicate key-value are linked */
	protected static final String CONTEXT_VALUE_KEY_VAL_SEP = "=";

	/** Opening square bracket */
	protected static final String START_SQUARE_BRACKET = "[";

	/** Closing square bracket */
	protected static final String END_SQUARE_BRACKET = "]";

	/**
	 * Format of the ObjectName used to register the service mBeans owned by a service in the MBeanServer.
	 */
	public static final String SERVICE_OBJECT_NAME_FORMAT = "com.ixdaro:node1=%s," + MONITORING_NODE;

	/** Whether or not to include memory information when building reports. */
	protected final boolean reportMemoryStats;

	/** Whether or not to include the details of action associated to this object when building the report. */
	protected final boolean reportDetails;

	/** Additional marker specifying detailed information on the action that started */
	protected IStandardMarker startLogMarker;

	/** Additional marker specifying detailed information on the action that stopped */
	protected IStandardMarker stopLogMarker;

	/** Exception thrown by the monitored action, used to generate the status when the action is complete */
	protected Throwable exception = null;

	/** Flag indicating whether the action has started */
	protected boolean actionStarted = false;

	/** Flag indicating whether the action has completed */
	protected boolean actionCompleted = false;

	/** Time at which action started */
	private long startTime = -1L;

	/** Time spent by the action, available as soon as it stops */
	private long completionTime = -1L;

	/** See {@link MemoryMonitoringUtils.MemoryManagementStats}. */
	private MemoryMonitoringUtils.MemoryManagementStats memoryManagementStartStats = null;

	/** See {@link MemoryMonitoringUtils.MemoryManagementStats}. */
	private MemoryMonitoringUtils.MemoryManagementStats memoryManagementStopStats = null;

	/** Initializes an action monitor object. */
	protected AActionMonitor() {
		this(false, false);
	}

	/** Initializes an action monitor object. */
	protected AActionMonitor(
			final boolean reportMemoryStats, final boolean reportDetails
	) {
		this.reportMemoryStats = reportMemoryStats;
		this.reportDetails = reportDetails;
		this.startLogMarker = StandardLoggingUtils.createMarker();
		this.startLogMarker.add("event_type", getStartTag());
		this.stopLogMarker = StandardLoggingUtils.createMarker();
		this.stopLogMarker.add("event_type", getStopTag());
	}

	public abstract String getStartTag();

	public abstract String getStopTag();

	/**
	 * Method called to start an action
	 *
	 * @return a string representing the output of the report
	 */
	public String start() {
		// A second call returns a fixed message and leaves the start time and markers unchanged.
		if (actionStarted) {
			return "Action already started a while ago!";
		} else {
			actionStarted = true;
		}

		// We compute the main part of the string report,
		// before actually running the query
		final StringBuilder reportBuilder = new StringBuilder(DEFAULT_STRING_BUILDER_SIZE);
		reportBuilder.append(START_SQUARE_BRACKET).append(getStartTag()).append(END_SQUARE_BRACKET).append(" ");

		// The memory snapshot and the report are built before startTime is taken, so their cost is
		// excluded from the completion time.
		if (reportMemoryStats) {
			this.memoryManagementStartStats = MemoryMonitoringUtils.snapshotMemoryManagementInfo();
		}
		generateReport(reportBuilder);
		final String report = reportBuilder.toString();
		this.startTime = System.nanoTime();
		return report;
	}

	/**
	 * Start the monitoring and log the start
	 *
	 * @param logger the logger
	 */
	public void startAndLog(final IStandardLogger logger) {
		final String report = start();
		// Without an underlying marker, the report is logged plainly and the start markers are not
		// attached.
		if (startLogMarker.getMarker() != null) {
			logger.log(Level.INFO, startLogMarker, report);
		} else {
			logger.log(Level.INFO, report);
		}
	}

	/**
	 * Method called to stop an action
	 *
	 * @return a string representing the output of the report
	 */
	public String stop() {
		// Repeated calls return a fixed message and do not recompute the completion time.
		if (actionCompleted) {
			return "Action already completed a while ago!";
		}
		// Compute the query completion time
		final long endTime = System.nanoTime();

		if (reportMemoryStats) {
			this.memoryManagementStopStats = MemoryMonitoringUtils.snapshotMemoryManagementInfo();
		}

		// The completed flag and completion time must be set before generateReport so that the
		// report shows the final status and duration.
		this.actionCompleted = true;
		// Integer division truncates to whole milliseconds, so 2_499_999 ns becomes 2 ms.
		this.completionTime = (endTime - this.startTime) / ONE_MILLISEC_INTO_NANOSEC;

		final StringBuilder reportBuilder = new StringBuilder(DEFAULT_STRING_BUILDER_SIZE);
		reportBuilder.append(START_SQUARE_BRACKET).append(getStopTag()).append(END_SQUARE_BRACKET).append(" ");

		generateReport(reportBuilder);


		return reportBuilder.toString();
	}

	/**
	 * Stops the monitoring and log the result
	 *
	 * @param logger the logger
	 */
	public void stopAndLog(final IStandardLogger logger) {
		final String report = stop();
		if (stopLogMarker.getMarker() != null) {
			logger.log(Level.INFO, stopLogMarker, report);
		} else {
			logger.log(Level.INFO, report);
		}
	}

	/**
	 * Generates a report about the monitored action.
	 * <p>
	 * Every contribution is appended to a {@link StringBuilder} that gets injected.
	 *
	 * @param reportBuilder The {@link StringBuilder} to write to
	 */
	public void generateReport(final StringBuilder reportBuilder) {
		reportBuilder.append("Action: ");
		this.buildActionDesc(reportBuilder);

		// toString also goes through this method, so every call adds the status markers again.
		if (!actionStarted) {
			reportBuilder.append(", Status: ").append(STATUS_NOT_STARTED);
			reportBuilder.append(", CompletionTime: n/a");
			reportBuilder.append(", Result: n/a");
		} else if (!actionCompleted) {
			reportBuilder.append(", Status: ").append(STATUS_IN_PROGRESS);
			reportBuilder.append(", CompletionTime: n/a");
			reportBuilder.append(", Result: n/a");
			this.addStartMarker("query_status", STATUS_IN_PROGRESS);
		} else {
			if (exception == null) {
				reportBuilder.append(", Status: ").append(STATUS_COMPLETED_OK);
				this.addStopMarker("query_status", STATUS_COMPLETED_OK);
			} else {
				// When a cause exists, the root cause detail replaces the message, giving output
				// such as "completed KO [(IllegalStateException) <detail>]".
				final String status = String.format(
						STATUS_COMPLETED_KO_FORMAT,
						exception.getClass().getSimpleName(),
						exception.getCause() == null
								? exception.getMessage()
								: LoggingUtils.getMessageWithRootCauseDetail(exception)
				);
				reportBuilder.append(", Status: ").append(status);
				this.addStopMarker("query_status", status);
			}

			reportBuilder.append(", CompletionTime: ");
			LoggingUtils.buildAdaptiveTimeDesc(reportBuilder, this.completionTime);

			this.addStopMarker("query_completion_time", this.completionTime);

			reportBuilder.append(", Result: ");
			this.buildResultDesc(reportBuilder);
		}


		// The start and stop stats are null when reportMemoryStats is false or the matching phase
		// has not run.
		reportBuilder.append(VALUES_SEP);

		MemoryMonitoringUtils.appendMemoryManagementInfo(
				reportBuilder,
				memoryManagementStartStats,
				memoryManagementStopStats
		);
	}

	@Override
	public String toString() {
		final StringBuilder reportBuilder = new StringBuilder(DEFAULT_STRING_BUILDER_SIZE);
		generateReport(reportBuilder);
		return reportBuilder.toString();
	}

	/**
	 * Store the information about the occurrence of an exception
	 *
	 * @param e the exception that occurred
	 */
	public void setException(Throwable e) {
		this.exception = e;
	}

	/**
	 * Method called to build the description of the action before starting this action.
	 *
	 * @param reportBuilder A common {@link StringBuilder} used to generate the reports to which each
	 *                      sub-class should append its specific description of an action of that type.
	 */
	public void buildActionDesc(final StringBuilder reportBuilder) {
		reportBuilder.append("n/a");
	}

	/**
	 * Method called to build the description of the result of the action when it has been completed,
	 * i.e. when {@link #stop()} has been called for that action.
	 *
	 * @param reportBuilder A common {@link StringBuilder} used to generate the reports to which each
	 *                      sub-class should append its specific description of the result of an action of
	 *                      that type.
	 */
	public void buildResultDesc(final StringBuilder reportBuilder) {
		reportBuilder.append("n/a");
	}

	/**
	 * Add a marker for the start tag
	 *
	 * @param key   the key
	 * @param value the value
	 */
	public void addStartMarker(final String key, final Object value) {
		this.startLogMarker.add(key, value);
	}

	/**
	 * Add a marker for the stop tag
	 *
	 * @param key   the key
	 * @param value the value
	 */
	public void addStopMarker(final String key, final Object value) {
		this.stopLogMarker.add(key, value);
	}

	/**
	 * Add a marker
	 *
	 * @param key   the key
	 * @param value the value
	 */
	public void addGeneralMarker(final String key, final Object value) {
		// The pair is added to both markers, so it appears in both the start and the stop log
		// lines.
		this.addStartMarker(key, value);
		this.addStopMarker(key, value);
	}

	/**
	 * Returns {@link #actionStarted}.
	 *
	 * @return {@link #actionStarted}
	 */
	public boolean isActionStarted() {
		return actionStarted;
	}

	/**
	 * Returns {@link #actionCompleted}.
	 *
	 * @return {@link #actionCompleted}
	 */
	public boolean isActionCompleted() {
		return actionCompleted;
	}

	/**
	 * Returns {@code true} when the exception attribute is set.
	 *
	 * @return {@code true} when the exception attribute is set
	 */
	public boolean isActionWithException() {
		return exception != null;
	}

	/**
	 * Returns the value of completion time
	 *
	 * @return {@link #completionTime}.
	 */
	public long getCompletionTime() {
		// This is -1 until stop runs, and afterwards it is in milliseconds.
		return completionTime;
	}

	/**
	 * Creates a properly formatted service monitoring beans parent node {@link ObjectName object name}
	 * from a given service name.
	 *
	 * @param serviceName The name of the service
	 * @return An {@link ObjectName object name} with an appropriate format
	 */
	public static ObjectName createServiceObjectName(
			final String serviceName
	) {
		try {
			// The service name is inserted unquoted. A name containing ',', '=', ':' or '*' makes
			// the name malformed, and the resulting exception is wrapped. Example: "cube" gives
			// "com.ixdaro:node1=cube,type=Monitoring".
			return new ObjectName(String.format(SERVICE_OBJECT_NAME_FORMAT, serviceName));
		} catch (final MalformedObjectNameException e) {
			throw new IxdaRoRuntimeException(e);
		}
	}
}
