/*
 * Sends JDBC source metrics, each tagged with source type jdbc and the topic name. A successful
 * fetch sends a query count, the fetch time in milliseconds when it is known, the ingested line
 * count and the errored line count. A failed fetch sends only the failure count.
 */
package com.ixdaro.source.jdbc.private_;

import com.ixdaro.source.jdbc.api.report.IJdbcFetchingInfo;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil;

import java.util.Map;

/**
 * Helper class for the Metric emission of the JDBC source.
 *
 */
public class JdbcSourceMetricsUtil {

  private static final String SQL_PREFIX = "sql";
  /**
   * Every metric name builds on this base, for example loading.sql.errored and loading.sql.time.
   */
  private static final String NUM_SQL_QUERIES = "loading." + SQL_PREFIX;
  private static final String NUM_FAILED_SQL_QUERIES = NUM_SQL_QUERIES + ".errored";
  private static final String FEEDING_TIME = NUM_SQL_QUERIES + ".time";
  private static final String LINES_INGESTED = NUM_SQL_QUERIES + ".lines.ingested";
  private static final String LINES_ERRORED = NUM_SQL_QUERIES + ".lines.errored";

  private JdbcSourceMetricsUtil() {
    // Utility class
  }

  public static void recordFetchingTransaction(final IJdbcFetchingInfo fetchingInfo) {
    final Map<String, String> tags = buildTags(fetchingInfo.getTopic());
    MetricsUtil.sendSum(NUM_SQL_QUERIES, tags);
    // No histogram is sent when the fetch time is null.
    if (fetchingInfo.getFetchingTime() != null) {
      MetricsUtil.sendHistogram(
          FEEDING_TIME,
          tags,
          fetchingInfo.getFetchingTime().toMillis()
      );
    }
    MetricsUtil.sendSum(LINES_INGESTED, tags, fetchingInfo.getTotalFetchedLineCount());
    // Errored lines are fetched lines minus published records; with 1000 fetched and 990
    // published, 10 are reported.
    MetricsUtil.sendSum(
        LINES_ERRORED,
        tags,
        fetchingInfo.getTotalFetchedLineCount()
            - fetchingInfo.getTotalPublishedRecords()
    );
  }

  public static void recordFailedFetchingTransaction(final String topicName) {
    final Map<String, String> tags = buildTags(topicName);
    MetricsUtil.sendSum(NUM_FAILED_SQL_QUERIES, tags);
  }

  private static Map<String, String> buildTags(final String topicName) {
    // Map.of rejects null values, so topicName must not be null.
    return Map.of(
        "source.type",
        "jdbc",
        "topic.name",
        topicName
    );
  }

}
