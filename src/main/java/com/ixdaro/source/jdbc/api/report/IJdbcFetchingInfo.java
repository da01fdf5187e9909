package com.ixdaro.source.jdbc.api.report;

import com.ixdaro.source.common.api.ITopicParsingReport;

import java.time.Duration;
import java.util.Collection;

/**
 * Fetching info of a single JDBC topic.
 *
 */
public interface IJdbcFetchingInfo extends ITopicParsingReport {

  /**
   * Gets the topic of this info.
   *
   * @return The topic of this info
   */
  @Override
  String getTopic();

  /**
   * Gets the completion time.
   *
   * @return The completion time
   */
  Duration getCompletionTime();

  /**
   * Gets the average occupancy ratio of the queue.
   *
   * @return The average occupancy ratio of the queue
   */
  double getAverageQueueOccupancyRatio();

  /**
   * Gets the number of submitted rows.
   *
   * @return The number of submitted rows
   */
  long getSubmittedRows();

  /**
   * Gets the total fetched lines.
   *
   * @return The total fetched lines
   */
  long getTotalFetchedLineCount();

  /**
   * Gets total published records.
   *
   * @return The total published records
   */
  long getTotalPublishedRecords();

  /**
   * Gets the fetching time.
   *
   * @return The fetching time
   */
  Duration getFetchingTime();

  /**
   * Gets the publication time.
   *
   * @return The publication time
   */
  Duration getPublicationTime();

  /**
   * Gets the prepared statement.
   *
   * @return The prepared statement
   */
  String getPreparedStatement();

  /**
   * Gets the columns.
   *
   * @return The columns
   */
  Collection<String> getColumns();
}
