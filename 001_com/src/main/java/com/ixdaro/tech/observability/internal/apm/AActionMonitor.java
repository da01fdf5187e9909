package com.ixdaro.tech.observability.internal.apm;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.event.Level;

/**
 * Base class representing an action that needs to be monitored in terms of runtime status & statistics.
 */
public abstract class AActionMonitor {

    //--------------------------------------------------------------------------
    // Constants
    //--------------------------------------------------------------------------

    /**
     * String used to identify our service in the JMX world, used to create the appropriate JMX MBean ObjectName
     */
    public static final String MONITORING_TYPE = "Monitoring";
    /**
     * This is also the last key property of SERVICE_OBJECT_NAME_FORMAT, so changing it changes
     * every service MBean name.
     */
    public static final String MONITORING_NODE = "type=Monitoring";

    public static final String LINE_SEPARATOR = System.lineSeparator();
    /**
     * Divisor that turns System.nanoTime() differences into whole milliseconds in stop().
     */
    public static final long ONE_MILLISEC_INTO_NANOSEC = 1_000_000;
    // provided size of the messages to prevent from resizing the string builders
    private static final int DEFAULT_STRING_BUILDER_SIZE = 1000;

    // status of the action
    private static final String STATUS_NOT_STARTED = "not started";
    private static final String STATUS_IN_PROGRESS = "in progress";
    private static final String STATUS_COMPLETED_OK = "completed OK";
    /**
     * The first %s takes the exception's simple class name and the second its message or root
     * cause detail, e.g. "completed KO [(IllegalStateException) boom]".
     */
    private static final String STATUS_COMPLETED_KO_FORMAT = "completed KO [(%s) %s]";

    //--------------------------------------------------------------------------
    // Static variables
    //--------------------------------------------------------------------------

    // separators values
    protected static final String VALUES_SEP = ", ";
    protected static final String HEADER_VALUES_SEP = "|";
    protected static final String CONTEXT_VALUE_KEY_VAL_SEP = "=";

    /**
     * Tokens used to surround values which needs to be clearly demarcated ending at a specific level
     */
    protected static final String START_SQUARE_BRACKET = "[";
    protected static final String END_SQUARE_BRACKET = "]";

    // format of the MBean ObjectNames of monitored services
    public static final String SERVICE_OBJECT_NAME_FORMAT = "com.ixdaro:node1=%s," + MONITORING_NODE;

    // Whether memory statistics must be reported
    protected final boolean reportMemoryStats;
    // Whether detailed information must be reported
    protected final boolean reportDetails;
    // log markers (useful for OpenTelemetry setup)
    protected IStandardMarker startLogMarker;
    protected IStandardMarker stopLogMarker;

    // Errors afferent to action execution
    protected Throwable exception = null;

    /**
     * Both flags only move from false to true. Nothing here resets them, so one monitor reports a
     * single run of the action.
     */
    protected boolean actionStarted = false;
    protected boolean actionCompleted = false;
    /**
     * Both stay -1 until start() and stop() have run, so getCompletionTime() returns -1 before
     * stop().
     */
    private long startTime = -1L;
    private long completionTime = -1L;

    // keep trace of memory management start & end stats if required (can be null)
    private MemoryMonitoringUtils.MemoryManagementStats memoryManagementStartStats = null;
    private MemoryMonitoringUtils.MemoryManagementStats memoryManagementStopStats = null;

    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------

    /**
     * @see #AActionMonitor(boolean, boolean)
     */
    protected AActionMonitor() {
        this(false, false);
    }

    /**
     * Constructor.
     *
     * @param reportMemoryStats whether memory statistics should be reported.
     * @param reportDetails whether detailed information should be reported.
     */
    protected AActionMonitor(final boolean reportMemoryStats,
                             final boolean reportDetails) {
        this.reportMemoryStats = reportMemoryStats;

        this.reportDetails = reportDetails;
        // getStartTag() and getStopTag() are called from this constructor, before any subclass
        // field initialisers run, so overrides must not rely on subclass instance state. Each
        // marker carries event_type so start and stop lines can be told apart.
        this.startLogMarker = StandardLoggingUtils.createMarker();
        this.startLogMarker.add(LoggingConstants.KEY_EVENT_TYPE, getStartTag());
        this.stopLogMarker = StandardLoggingUtils.createMarker();
        this.stopLogMarker.add(LoggingConstants.KEY_EVENT_TYPE, getStopTag());
    }

    //--------------------------------------------------------------------------
    // Monitoring general operations
    //--------------------------------------------------------------------------

    /**
     * Reports that a new action is starting.
     *
     * @return the report of the action, to be published by the caller to the
     * appropriate logging framework added to its markers (thanks to call
     * to {@link #addStartMarker(String, Object)}).
     */
    public String start() {
        // A second call returns this fixed text and leaves startTime, the memory snapshot and the
        // markers untouched.
        if (this.actionStarted) {
            return "Action already started a while ago!";
        }

        // mark the action as started
        this.actionStarted = true;

        // define the header of the message, to be displayed whether the action failed or not
        final StringBuilder reportBuilder = new StringBuilder(DEFAULT_STRING_BUILDER_SIZE);
        reportBuilder.append(START_SQUARE_BRACKET).append(getStartTag()).append(END_SQUARE_BRACKET).append(" ");

        // The snapshot is taken before the report and before startTime, so neither the snapshot
        // nor report building counts toward the completion time.
        if (this.reportMemoryStats) {
            // memory stats before changing performance stats
            this.memoryManagementStartStats = MemoryMonitoringUtils.snapshotMemoryManagementInfo();
        }

        // generate report of the action without result
        generateReport(reportBuilder);

        // actionStarted was set above, so this report shows "in progress" and adds query_status to
        // the start marker. startTime is set only after this line, which keeps report building out
        // of the measured duration.
        final String report = reportBuilder.toString();

        // keep what we currently have regarding action execution time
        this.startTime = System.nanoTime();

        return report;
    }

    /**
     * Reports that a new action is starting.
     * The report of the action is also logged to the provided logger.
     *
     * @param logger the enhanced slf4j Logger to be used to log the event
     */
    public void startAndLog(final IStandardLogger logger) {
        // report action start
        final String report = start();

        // log what has been generated
        if (logger.isInfoEnabled()) {
            // 1. build a logging marker gathering all relevant data
            // 2. use SpanContextPropagator without attaching any information
            // 3. log the report line with the marker
            if (this.startLogMarker.getMarker() != null) {
                // Keeps the SpanContextMdcPropagator open for this one log call only;
                // try-with-resources closes it even if logging throws.
                try (SpanContextMdcPropagator mdcPropagator =
                        new SpanContextMdcPropagator(getSpanContext())) {
                    logger.log(Level.INFO, this.startLogMarker, report);
                }
            } else {
                // Without an slf4j marker, the report is logged plainly, with no marker fields and
                // no span context.
                logger.log(Level.INFO, report);
            }
        }
    }

    private static SpanContext getSpanContext() {
        // Reads the span of the calling thread's current OpenTelemetry context. With no active
        // span this is an invalid span context, not null.
        return Span.current().getSpanContext();
    }

    /**
     * Reports that the action is finished.
     *
     * @return message of the report.
     */
    @SuppressWarnings({ "checkstyle:MagicNumber" })
    public String stop() {
        if (this.actionCompleted) {
            // Expects start() to have run first, since startTime stays -1 otherwise. A second call
            // returns this text and keeps the first completionTime.
            return "Action already completed a while ago!";
        }

        // action completion time including the part where the results is sent
        final long endTime = System.nanoTime();

        // memory stats after obtaining the result
        if (this.reportMemoryStats) {
            // Taken after endTime, so the snapshot's own cost stays out of completionTime.
            this.memoryManagementStopStats = MemoryMonitoringUtils.snapshotMemoryManagementInfo();
        }

        // action is now considered as complete
        this.actionCompleted = true;
        // Integer division truncates, so 2_999_999 ns gives 2 ms. actionCompleted is set before
        // generateReport so that the completed branch is reported.
        this.completionTime = (endTime - this.startTime) / ONE_MILLISEC_INTO_NANOSEC;

        // define the header of the message, to be displayed whether the action failed or not
        final StringBuilder s = new StringBuilder(DEFAULT_STRING_BUILDER_SIZE);
        s.append(START_SQUARE_BRACKET).append(getStopTag()).append(END_SQUARE_BRACKET).append(" ");

        // generate report of the action with result
        generateReport(s);

        // return formatted message
        return s.toString();
    }

    /**
     * Reports that the action is finished.
     * The report of the action is also logged to the provided logger.
     *
     * @param logger the enhanced slf4j Logger to be used to log the event
     */
    public void stopAndLog(final IStandardLogger logger) {
        final String report = stop();

        // log what has been generated
        if (logger.isInfoEnabled()) {
            // 1. build a logging marker gathering all relevant data
            // 2. use SpanContextPropagator without attaching any information
            // 3. log the report line with the marker
            if (this.stopLogMarker.getMarker() != null) {
                try (SpanContextMdcPropagator mdcPropagator =
                        new SpanContextMdcPropagator(getSpanContext())) {
                    logger.log(Level.INFO, this.stopLogMarker, report);
                }
            } else {
                logger.log(Level.INFO, report);
            }
        }
    }

    /**
     * Updates the given buffer with information about the action.
     *
     * @param reportBuilder the buffer to update
     */
    public void generateReport(final StringBuilder reportBuilder) {
        // warning: this is only one occurrence of the action we're talking about
        reportBuilder.append("Action: ");
        // 1- begin with the description of the action
        buildActionDesc(reportBuilder);

        // 2- append status of the action

        // 2.1- not started
        if (!this.actionStarted) {
            // just give the basic information for now
            reportBuilder.append(VALUES_SEP).append("Status: ").append(STATUS_NOT_STARTED);
            // also insert partial execution time detail
            reportBuilder.append(VALUES_SEP).append("CompletionTime: n/a");
            // also insert partial response result detail
            reportBuilder.append(VALUES_SEP).append("Result: n/a");
        }
        // 2.2 - started but not yet terminated
        else if (!this.actionCompleted) {
            // just give the basic information for now
            reportBuilder.append(VALUES_SEP).append("Status: ").append(STATUS_IN_PROGRESS);
            // also insert partial execution time detail
            reportBuilder.append(VALUES_SEP).append("CompletionTime: n/a");
            // also insert partial response result detail
            reportBuilder.append(VALUES_SEP).append("Result: n/a");
            // add marker
            addStartMarker("query_status", STATUS_IN_PROGRESS);
        } else {
            // 2.3 - terminated correctly or not
            // -> first display status result information
            if (this.exception == null) {
                // normal situation where query was completed OK
                reportBuilder.append(VALUES_SEP).append("Status: ").append(STATUS_COMPLETED_OK);
                // tracing purposes
                addStopMarker("query_status", STATUS_COMPLETED_OK);
            } else {
                // error situation
                final String status = String.format(STATUS_COMPLETED_KO_FORMAT,
                        this.exception.getClass().getSimpleName(),
                        this.exception.getCause() == null ?
                                this.exception.getMessage() :
                                LoggingUtils.getMessageWithRootCauseDetail(this.exception));
                // With a cause, the message also carries the root cause, e.g. "completed KO
                // [(RuntimeException) outer ... caused by root cause: (IOException) disk]".
                reportBuilder.append(VALUES_SEP).append("Status: ").append(status);
                // tracing purposes
                addStopMarker("query_status", status);
            }
            // -> add execution time detail
            reportBuilder.append(VALUES_SEP).append("CompletionTime: ");
            // log elapsed time in ms and add adaptive message to get better visibility
            LoggingUtils.buildAdaptiveTimeDesc(reportBuilder, this.completionTime);
            // tracing purposes: add numeric value
            addStopMarker("query_completion_time", this.completionTime);
            // -> insert result detail even after execution time
            reportBuilder.append(VALUES_SEP).append("Result: ");
            // Result detail is only built once the action is completed; the other states print
            // "Result: n/a".
            buildResultDesc(reportBuilder);
        }

        // 3- append memory statistics info
        reportBuilder.append(VALUES_SEP);

        // Appended in every state. The stats are null unless reportMemoryStats is true, and the
        // stop stats stay null until stop().
        MemoryMonitoringUtils.appendMemoryManagementInfo(reportBuilder,
                this.memoryManagementStartStats, this.memoryManagementStopStats);
    }

    @Override
    public String toString() {
        final StringBuilder reportBuilder = new StringBuilder(DEFAULT_STRING_BUILDER_SIZE);
        // generateReport also writes markers. Calling toString() on a started or completed monitor
        // writes query_status again, and after completion also query_completion_time.
        generateReport(reportBuilder);

        return reportBuilder.toString();
    }

    //--------------------------------------------------------------------------
    // Action event handling
    //--------------------------------------------------------------------------

    /**
     * Reports an exception that occurred during the execution of the action.
     *
     * @param e the error which appeared
     */
    public void setException(final Throwable e) {
        // Must be called before stop() to appear in the stop report and markers, because stop()
        // builds them right away. Passing null clears an earlier exception.
        this.exception = e;
    }

    //--------------------------------------------------------------------------
    // Report methods
    //--------------------------------------------------------------------------

    /**
     * Addition of a report item to the global report being built.
     *
     * @param reportBuilder the buffer being updated
     */
    public void buildActionDesc(final StringBuilder reportBuilder) {
        // Default placeholder; subclasses override it to describe the action.
        reportBuilder.append("n/a");
    }

    /**
     * Addition of result information about the action being monitored.
     *
     * @param reportBuilder the buffer being updated
     */
    public void buildResultDesc(final StringBuilder reportBuilder) {
        reportBuilder.append("n/a");
    }

    //--------------------------------------------------------------------------
    // OpenTelemetry methods
    //--------------------------------------------------------------------------

    public abstract String getStartTag();

    public abstract String getStopTag();

    /**
     * Adds a marker in the start log marker information.
     *
     * @param key the attribute's key
     * @param val the attribute's value
     */
    public void addStartMarker(final String key, final Object val) {
        this.startLogMarker.add(key, val);
    }

    /**
     * Adds a marker in the stop log marker information.
     *
     * @param key the attribute's key
     * @param val the attribute's value
     */
    public void addStopMarker(final String key, final Object val) {
        this.stopLogMarker.add(key, val);
    }

    /**
     * Adds a marker in the start and stop log marker information.
     *
     * @param key the attribute's key
     * @param val the attribute's value
     */
    public void addGeneralMarker(final String key, final Object val) {
        addStartMarker(key, val);
        addStopMarker(key, val);
    }

    //--------------------------------------------------------------------------
    // Getters
    //--------------------------------------------------------------------------

    /**
     * @return whether the action monitored has already started
     */
    public boolean isActionStarted() {
        return this.actionStarted;
    }

    /**
     * @return whether the action monitored is terminated
     */
    public boolean isActionCompleted() {
        return this.actionCompleted;
    }

    //--------------------------------------------------------------------------
    // Client services
    //--------------------------------------------------------------------------

    /**
     * @return whether an exception was reported for the action
     */
    public boolean isActionWithException() {
        return this.exception != null;
    }

    /**
     * @return the number of milliseconds during which the action execution lasted
     */
    public long getCompletionTime() {
        // Whole milliseconds, truncated; -1 before stop().
        return this.completionTime;
    }

    /**
     * Creates the standardized MBean object name of a service.
     *
     * @param serviceName name of the service to be monitored
     *
     * @return the service MBean object name
     */
    public static ObjectName createServiceObjectName(final String serviceName) {
        try {
            // Example: "Foo" gives com.ixdaro:node1=Foo,type=Monitoring. A name with
            // characters that break ObjectName syntax, such as ',' or '=', raises
            // MalformedObjectNameException, which is rethrown unchecked.
            return new ObjectName(String.format(SERVICE_OBJECT_NAME_FORMAT, serviceName));
        } catch (final MalformedObjectNameException e) {
            throw new IxdaRoRuntimeException(e);
        }
    }
}
