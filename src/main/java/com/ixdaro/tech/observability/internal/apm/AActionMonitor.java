package com.ixdaro.tech.observability.internal.apm;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import io.opentelemetry.api.trace.Span;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.event.Level;

/**
 * Abstract class that encapsulates monitoring and/or logging of execution action (query, update)
 * including various statistics (e.g. memory management, thread allocation). <br> In terms of CRUD
 * operations performed on the datastore, and generally speaking, the data manger distinguishes
 * between 'write' intent (update, delete) and 'read' (query),
 *
 */
public abstract class AActionMonitor {

  /** Define the type of Monitoring (used for JMX and also log keywords). */
  public static final String MONITORING_TYPE = "Monitoring";
  public static final String MONITORING_NODE = "type=Monitoring";
  public static final String LINE_SEPARATOR = System.lineSeparator();

  /**
   * Completion time uses integer division, so 2_500_000 ns becomes 2 ms.
   */
  public static final long ONE_MILLISEC_INTO_NANOSEC = 1_000_000L;
  /** Default size of string buffer used to store messages. */
  private static final int DEFAULT_STRING_BUILDER_SIZE = 1000;
  /** Constants Messages (not signals therefore less compact), */
  private static final String STATUS_NOT_STARTED = "not started";
  private static final String STATUS_IN_PROGRESS = "in progress";
  private static final String STATUS_COMPLETED_OK = "completed OK";
  private static final String STATUS_COMPLETED_KO_FORMAT = "completed KO [(%s) %s]";
  /** Constants. */
  protected static final String VALUES_SEP = ", ";
  protected static final String HEADER_VALUES_SEP = "|";
  protected static final String CONTEXT_VALUE_KEY_VAL_SEP = "=";
  protected static final String START_SQUARE_BRACKET = "[";
  protected static final String END_SQUARE_BRACKET = "]";
  /** MBean modes name used for query or update actions. */
  public static final String SERVICE_OBJECT_NAME_FORMAT = "com.ixdaro:node1=%s,type=Monitoring";
  /** Input members. */
  /** Use memory statistics. */
  protected final boolean reportMemoryStats;
  /** Log with more details. */
  protected final boolean reportDetails;
  /** Logging with extra monitoring details (structured log but with attribute limitation). */
  protected IStandardMarker startLogMarker;
  protected IStandardMarker stopLogMarker;
  /** Output members. */
  /** Error reported during action. */
  protected Throwable exception = null;

  protected boolean actionStarted = false;

  /** Flag for completed actions. */
  protected boolean actionCompleted = false;

  /**
   * This stays -1 until start() runs. nanoTime values are only meaningful as differences.
   */
  private long startTime = -1;

  private long completionTime = -1;

  private MemoryMonitoringUtils.MemoryManagementStats memoryManagementStartStats = null;

  private MemoryMonitoringUtils.MemoryManagementStats memoryManagementStopStats = null;

  /**
   * Class constructor.
   */
  protected AActionMonitor() {
    this(false, false);
  }

  /**
   * Class Constructor.
   *
   * @param reportMemoryStats reports memory stats
   * @param reportDetails     detailed report including sub-stages or granular metrics
   */
  protected AActionMonitor(final boolean reportMemoryStats, final boolean reportDetails) {
    this.reportMemoryStats = reportMemoryStats;
    this.reportDetails = reportDetails;
    // The abstract tag getters run here, before subclass constructor bodies, so they must not
    // depend on subclass instance fields.
    this.startLogMarker = StandardLoggingUtils.createMarker();
    this.startLogMarker.add("event_type", getStartTag());
    this.stopLogMarker = StandardLoggingUtils.createMarker();
    this.stopLogMarker.add("event_type", getStopTag());
  }

  /**
   * Collects the memory and system statistics at the start of execution action.
   *
   * @return statistics of action start (masked if JMX/MBean, compact message if plain text) and
   * internal state variables
   */
  public String start() {

    // A second start() changes nothing: the start time and the memory snapshot stay as they were.
    if (this.actionStarted) {
      // Already started!
      return "Action already started a while ago!";
    }

    // This is set before generateReport so the report shows "in progress" and adds the in-progress
    // start marker.
    this.actionStarted = true;

    // Make the input parameter and summary report (keyed by start_tag)
    final StringBuilder reportBuilder = new StringBuilder(DEFAULT_STRING_BUILDER_SIZE);
    reportBuilder.append(START_SQUARE_BRACKET).append(getStartTag()).append(END_SQUARE_BRACKET).append(' ');
    // Get memory statistics if specified
    if (this.reportMemoryStats) {
      this.memoryManagementStartStats = MemoryMonitoringUtils.snapshotMemoryManagementInfo();
    }
    // Generate the report
    this.generateReport(reportBuilder);
    final String report = reportBuilder.toString();
    // Record the start time (this is the last step!)
    this.startTime = System.nanoTime();
    return report;
  }

  /**
   * Starts the monitoring and logs the operation start.
   *
   * @param logger where to log the operation result.
   */
  public void startAndLog(final IStandardLogger logger) {
    final String report = this.start();
    log(logger, Level.INFO, this.startLogMarker, report);
  }

  /**
   * Collects the memory and system statistics at the end of execution action (read/write).
   *
   * @return statistics of action completion (masked if JMX/MBean, compact message if plain text)
   * and internal state variables
   */
  public String stop() {

    // A second stop() leaves the completion time and the stop snapshot unchanged.
    if (this.actionCompleted) {
      // Already completed!
      return "Action already completed a while ago!";
    }

    // Record the end time now!
    final long endTime = System.nanoTime();

    // Get memory statistics if specified
    if (this.reportMemoryStats) {
      // This snapshot is taken after the end time, so its cost is not counted in the completion
      // time.
      this.memoryManagementStopStats = MemoryMonitoringUtils.snapshotMemoryManagementInfo();
    }
    // Flag completion
    this.actionCompleted = true;
    // Calculate completion time
    this.completionTime = (endTime - this.startTime) / ONE_MILLISEC_INTO_NANOSEC;

    // Make the input parameter and summary report (keyed by stop_tag)
    final StringBuilder reportBuilder = new StringBuilder(DEFAULT_STRING_BUILDER_SIZE);
    reportBuilder.append(START_SQUARE_BRACKET).append(getStopTag()).append(END_SQUARE_BRACKET).append(' ');
    // Generate the report
    this.generateReport(reportBuilder);
    return reportBuilder.toString();
  }

  /**
   * Stops monitoring, builds an operation report and logs it at {@link Level#INFO}.
   *
   * @param logger where to log the operation report.
   */
  public void stopAndLog(final IStandardLogger logger) {
    final String report = this.stop();
    // Log with structured logs
    log(logger, Level.INFO, this.stopLogMarker, report);
  }

  /**
   * Generic helper called at the start / stop to log the monitored action report with extra
   * structured data when required.
   */
  private void log(final IStandardLogger logger, final Level level, final IStandardMarker marker, final String report) {
    // Nothing is built or propagated when the level is disabled.
    if (logger.isEnabledForLevel(level)) {
      // The span context is pushed to the MDC only for the structured path. The try-with-resources
      // removes it again once the call returns or throws.
      if (marker.getMarker() != null) {
        try (
          final SpanContextMdcPropagator ignored =
            new SpanContextMdcPropagator(Span.current().getSpanContext())) {
          logger.log(level, marker, report);
        }
      } else {
        logger.log(level, report);
      }
    }
  }

  /**
   * Builds the overall report from the action start / action completion reports.
   *
   * @param reportBuilder a builder to build the final report
   */
  public void generateReport(final StringBuilder reportBuilder) {
    // Actions and parameters
    reportBuilder.append("Action: ");
    buildActionDesc(reportBuilder);

    // There are three states: not started, started but not stopped, and stopped. Only the last one
    // reports status, time and result.
    if (!this.actionStarted) {
      reportBuilder.append(VALUES_SEP).append("Status: ").append(STATUS_NOT_STARTED);
      reportBuilder.append(VALUES_SEP).append("CompletionTime: n/a");
      reportBuilder.append(VALUES_SEP).append("Result: n/a");
    } else if (!this.actionCompleted) {
      reportBuilder.append(VALUES_SEP).append("Status: ").append(STATUS_IN_PROGRESS);
      reportBuilder.append(VALUES_SEP).append("CompletionTime: n/a");
      reportBuilder.append(VALUES_SEP).append("Result: n/a");
      // only update the monitoring info thanks to span changes
      this.addStartMarker("query_status", STATUS_IN_PROGRESS);
    } else {
      // Displays more details about the diff in performance
      // query completion/failure
      if (this.exception == null) {
        reportBuilder.append(VALUES_SEP).append("Status: ").append(STATUS_COMPLETED_OK);
        this.addStopMarker("query_status", STATUS_COMPLETED_OK);
      } else {
        final String status;
        // When there is a cause, the message carries root-cause details instead of the top-level
        // message.
        if (this.exception.getCause() == null) {
          // No linked cause, just description and stack
          status = String.format(
            STATUS_COMPLETED_KO_FORMAT,
            this.exception.getClass().getSimpleName(),
            this.exception.getMessage());
        } else {
          status = String.format(
            STATUS_COMPLETED_KO_FORMAT,
            this.exception.getClass().getSimpleName(),
            LoggingUtils.getMessageWithRootCauseDetail(this.exception));
        }
        reportBuilder.append(VALUES_SEP).append("Status: ").append(status);
        this.addStopMarker("query_status", status);
      }
      // completion time
      reportBuilder.append(VALUES_SEP).append("CompletionTime: ");
      // completionTime is in milliseconds.
      LoggingUtils.buildAdaptiveTimeDesc(reportBuilder, this.completionTime);
      this.addStopMarker("query_completion_time", this.completionTime);
      // result
      reportBuilder.append(VALUES_SEP).append("Result: ");
      buildResultDesc(reportBuilder);
    }

    // Continue with metrics (shall we capture them in case of expected error?)
    // System metrics: Memory utilised and collections--------------------------------
    reportBuilder.append(VALUES_SEP);
    // Either stats object may be null, when memory stats are off or the action has not stopped
    // yet.
    MemoryMonitoringUtils.appendMemoryManagementInfo(
      reportBuilder, // where to add the profiling information description
      this.memoryManagementStartStats, // memory management measurements at the start of the action
      this.memoryManagementStopStats); // memory management measurements at the completion of the action
  }

  @Override
  public String toString() {
    // Buffer to build both report
    final StringBuilder reportBuilder = new StringBuilder(DEFAULT_STRING_BUILDER_SIZE);
    // generateReport also adds status markers, so calling toString updates the markers as well.
    this.generateReport(reportBuilder);
    return reportBuilder.toString();
  }

  /**
   * Abstract method returning the start monitoring.
   *
   * @return the letter for JMX file
   */
  public abstract String getStartTag();

  /**
   * Abstract method returning the stop monitoring.
   *
   * @return the stop letter for JMX file
   */
  public abstract String getStopTag();

  /**
   * Mark some error happen during the action.
   *
   * @param e the underlying exception to report
   */
  public void setException(final Throwable e) {
    // This must be called before stop() to show as KO. The exception is read only when a completed
    // report is generated.
    this.exception = e;
  }

  /**
   * Description of action (generic method not using parallelism - specialized method by other
   * sub-classes such as query monitor).
   *
   * @param reportBuilder description of action
   */
  public void buildActionDesc(final StringBuilder reportBuilder) {
    reportBuilder.append("n/a");
  }

  /**
   * Description of action result (generic method not using parallelism - specialized method by
   * other sub-classes such as query monitor that does record statistics on query plans).
   *
   * @param reportBuilder description of result
   */
  public void buildResultDesc(final StringBuilder reportBuilder) {
    reportBuilder.append("n/a");
  }

  /**
   * Adds a marker to the default start marker object for the action being monitored.
   *
   * @param markerName  name of the marker
   * @param markerValue value of the marker
   */
  public void addStartMarker(final String markerName, final Object markerValue) {
    this.startLogMarker.add(markerName, markerValue);
  }

  /**
   * Adds a marker to the default stop marker object for the action being monitored.
   *
   * @param markerName  name of the marker
   * @param markerValue value of the marker
   */
  public void addStopMarker(final String markerName, final Object markerValue) {
    this.stopLogMarker.add(markerName, markerValue);
  }

  /**
   * Adds a marker to the default start and stop marker objects for the action being monitored.
   *
   * @param markerName  name of the marker
   * @param markerValue value of the marker
   */
  public void addGeneralMarker(final String markerName, final Object markerValue) {
    this.addStartMarker(markerName, markerValue);
    this.addStopMarker(markerName, markerValue);
  }

  /*
   * Getters
   */
  public boolean isActionStarted() {
    return this.actionStarted;
  }

  public boolean isActionCompleted() {
    return this.actionCompleted;
  }

  public boolean isActionWithException() {
    return this.exception != null;
  }

  /**
   * This is -1 until stop() has run.
   */
  public long getCompletionTime() {
    return this.completionTime;
  }

  public static ObjectName createServiceObjectName(final String serviceName) {
    try {
      // serviceName is inserted unescaped. Characters such as ',', '=' or ':' make the name
      // malformed, and the error is rethrown unchecked.
      return new ObjectName(String.format(SERVICE_OBJECT_NAME_FORMAT, serviceName));
    } catch (final MalformedObjectNameException e) {
      throw new IxdaRoRuntimeException(e);
    }
  }

}
