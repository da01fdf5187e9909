package com.ixdaro.source.jdbc.api.report;

import com.ixdaro.source.common.api.report.IPublicationInfo;

/** The result of the publication of the rows of a JDBC topic. */
public interface IJdbcPublicationInfo extends IPublicationInfo {

  /**
   * @return the number of rows fetched
   */
  long getResultSize();

  /**
   * @return the time spent fetching, in nanoseconds
   */
  long getExecutionTime();

  /**
   * @return the time spent publishing, in nanoseconds
   */
  long getPublicationTime();

  /**
   * @return the number of rows published
   */
  long getPublishedResultSize();
}
