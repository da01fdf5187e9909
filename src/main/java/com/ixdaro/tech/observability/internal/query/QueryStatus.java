package com.ixdaro.tech.observability.internal.query;

/** The different status of a query. */
public enum QueryStatus {
  /**
   * RUNNING comes before the two final outcomes, SUCCESSFUL and FAILED.
   */
  RUNNING,
  SUCCESSFUL,
  FAILED
}
