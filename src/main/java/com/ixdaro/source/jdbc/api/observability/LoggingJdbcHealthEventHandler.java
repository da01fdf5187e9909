/*
 * Turns JDBC fetch health events into one-line log messages. Each callback starts from the generic
 * event prefix, adds a label, lets appendParsingInfo append space-separated name=value entries for
 * counts, durations, throughputs and queue occupancy, then logs the line at the event's level. The
 * done callback can add a separate warning when the average queue occupancy is high. Other event
 * kinds are ignored. Formatters are created on every call, so no formatter instance is shared
 * between calls.
 */
package com.ixdaro.source.jdbc.api.observability;

import com.ixdaro.source.jdbc.api.report.IJdbcFetchingInfo;
import com.ixdaro.tech.core.internal.format.impl.DateTimeUtils;
import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.ILoggingHealthEventHandler;
import com.ixdaro.tech.observability.api.health.ITagAcceptor;
import com.ixdaro.tech.observability.internal.health.TagAcceptor;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/** Health events handler that logs JDBC source events. */
public final class LoggingJdbcHealthEventHandler
    implements ILoggingHealthEventHandler, IJdbcSourceHealthEventHandler {

  /**
   * Threshold beyond which a warning is logged when the average queue occupancy observed during
   * fetching exceeds it.
   */
  private static final double QUEUE_OCCUPANCY_WARNING_THRESHOLD = 0.8;

  /** Tag acceptor. */
  private final ITagAcceptor tagAcceptor;

  /**
   * Default constructor. Uses the default logging configuration which always logs fetching events.
   */
  public LoggingJdbcHealthEventHandler() {
    this(TagAcceptor.createFromStringSpecification("jdbc*=FINE"));
  }

  /**
   * Constructor.
   *
   * @param tagAcceptor tag acceptor
   */
  public LoggingJdbcHealthEventHandler(final ITagAcceptor tagAcceptor) {
    this.tagAcceptor = tagAcceptor;
  }

  @Override
  public ITagAcceptor getTagAcceptor() {
    return this.tagAcceptor;
  }

  @Override
  public void onJdbcFetchingDone(final JdbcFetchingDoneEvent event) {
    final IJdbcFetchingInfo fetchInfo = event.getFetchingInfo();
    // appendParsingInfo appends to and returns the same builder, so the label always sits between
    // the generic prefix and the entries.
    final StringBuilder logBuilder =
        this.appendParsingInfo(
            this.getGenericLog(event).append(" JDBC fetching done:"), fetchInfo);
    LOGGER.log(this.getLogLevel(event), logBuilder.toString());
    // The comparison is strict, so a ratio of exactly 0.8 gives no warning, while 0.85 logs a
    // second, separate WARNING line after the main message.
    if (fetchInfo.getAverageQueueOccupancyRatio() > QUEUE_OCCUPANCY_WARNING_THRESHOLD) {
      LOGGER.warning(
          "JDBC Source average queue size is high :"
              + " consider increasing nbAppendThreads or IJDBCSource.APPEND_QUEUE_SIZE properties"
              + " for topic "
              + fetchInfo.getTopic());
    }
  }

  @Override
  public void onJdbcFetchingFailed(final JdbcFetchingFailureEvent event) {
    final IJdbcFetchingInfo fetchInfo = event.getFetchingInfo();
    final StringBuilder logBuilder =
        this.appendParsingInfo(
            this.getGenericLog(event).append(" JDBC fetching failed:"), fetchInfo);

    // The error entry comes after all fetching entries, as ClassName(message); a null message
    // prints literally, e.g. SQLException(null).
    appendEntry(
        logBuilder,
        "error",
        event.getCause().getClass().getSimpleName()
            + "("
            + event.getCause().getMessage()
            + ")");
    LOGGER.log(this.getLogLevel(event), logBuilder.toString());
  }

  @Override
  public void onUnknownEvent(final IHealthEvent e) {
    // ignore
  }

  /**
   * Compute the throughput per second for a given number of operations and an elapsed time.
   *
   * @param n the number of operations
   * @param d elapsed time
   * @return the computed throughput (0 is returned if {@code d} is {@code null} or 0)
   */
  private static double computeThroughputPerSecond(long n, final Duration d) {
    // A missing duration and a zero duration both yield 0, which avoids a division by zero.
    if (d == null) {
      return 0D;
    }
    final long durationNanos = d.toNanos();
    if (durationNanos == 0) {
      return 0D;
    }
    final long nanosPerSecond = TimeUnit.SECONDS.toNanos(1);
    // The result is computed in double, e.g. 500 rows over 250 ms gives 1e9 * 500 / 2.5e8 = 2000
    // rows/s.
    return (double) nanosPerSecond * n / durationNanos;
  }

  private StringBuilder appendParsingInfo(
      final StringBuilder logBuilder, final IJdbcFetchingInfo info) {
    final NumberFormat numberFormat = createNumberFormatter();
    final NumberFormat throughputFormat = createThroughputFormatter();
    final NumberFormat percentFormat = createPercentFormatter();

    appendEntry(logBuilder, "topic", info.getTopic());
    appendEntry(logBuilder, "preparedStatement", "`" + info.getPreparedStatement() + "`");
    final Collection<String> columns = info.getColumns();
    // A null column collection is shown as {}, the same as an empty one; otherwise the result
    // looks like {id,price}.
    final String columnsAsString =
        columns == null ? "{}" : '{' + String.join(",", columns) + '}';
    appendEntry(logBuilder, "sourceColumns", columnsAsString);
    appendEntry(
        logBuilder, "totalCompletionTime", DateTimeUtils.formatDuration(info.getCompletionTime()));

    // Fetching
    appendEntry(
        logBuilder, "fetchedLines", numberFormat.format(info.getTotalFetchedLineCount()));
    appendEntry(logBuilder, "totalFetchingTime", DateTimeUtils.formatDuration(info.getFetchingTime()));
    // Each throughput uses its own count and duration, so one can be 0 when its time is missing or
    // zero while the other is not.
    final double fetchThroughput =
        computeThroughputPerSecond(info.getTotalFetchedLineCount(), info.getFetchingTime());
    appendEntry(logBuilder, "fetchingThroughput", throughputFormat.format(fetchThroughput));

    // Publication
    appendEntry(
        logBuilder, "publishedRecords", numberFormat.format(info.getTotalPublishedRecords()));
    appendEntry(
        logBuilder, "totalPublicationTime", DateTimeUtils.formatDuration(info.getPublicationTime()));
    final double publicationThroughput =
        computeThroughputPerSecond(
            info.getTotalPublishedRecords(), info.getPublicationTime());
    appendEntry(
        logBuilder, "publicationThroughput", throughputFormat.format(publicationThroughput));
    appendEntry(
        logBuilder,
        "avgQueueOccupancy",
        percentFormat.format(info.getAverageQueueOccupancyRatio()));
    return logBuilder;
  }

  private static NumberFormat createNumberFormatter() {
    return NumberFormat.getInstance();
  }

  private static NumberFormat createThroughputFormatter() {
    // The pattern groups thousands, keeps no decimals and appends the unit as literal text, e.g.
    // 1234.6 becomes 1,235 rows/s with comma grouping.
    return new DecimalFormat("#,##0 rows/s");
  }

  private static NumberFormat createPercentFormatter() {
    final NumberFormat result = NumberFormat.getPercentInstance();
    // The percent format multiplies the ratio by 100, and four fraction digits keep small ratios
    // visible, e.g. 0.123456 shows as 12.3456%.
    result.setMaximumFractionDigits(4);
    return result;
  }

  private static void appendEntry(
      final StringBuilder logBuilder, final String name, final String value) {
    // Each entry is prefixed with a space, so entries chain straight after the label with no
    // separator handling.
    logBuilder.append(' ').append(name).append('=').append(value);
  }
}
