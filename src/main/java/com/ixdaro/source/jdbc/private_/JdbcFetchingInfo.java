/*
 * Holds one fetching report in mutable fields; Lombok generates the builder, getters, setters,
 * equals, hashCode and toString, and the getters serve as the IJdbcFetchingInfo accessors.
 */
package com.ixdaro.source.jdbc.private_;

import com.ixdaro.source.jdbc.api.report.IJdbcFetchingInfo;

import java.time.Duration;
import java.util.Collection;

import lombok.Builder;
import lombok.Data;

/** {@link IJdbcFetchingInfo} implementation. */
@Data
@Builder
public class JdbcFetchingInfo implements IJdbcFetchingInfo {

  private String topic;
  private Duration completionTime;
  private double averageQueueOccupancyRatio;
  private long submittedRows;
  private long totalFetchedLineCount;
  private long totalPublishedRecords;
  private Duration fetchingTime;
  private Duration publicationTime;
  private String preparedStatement;
  /**
   * The builder and setter store the caller's collection reference, so later changes to it show
   * here.
   */
  private Collection<String> columns;
}
