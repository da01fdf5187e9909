package com.ixdaro.tech.observability.internal.query;

/**
 * Holds constants to foster reuse of typical metadata known to be reported for queries.
 *
 * <p>Each inner class is dedicated to a specific attribute name, with its possible values reported
 * as {@link QueryEventMetadatum}s.
 */
public class QueryMetadataConstants {
  /**
   * The private constructor blocks instantiation; the class only holds constants.
   */
  private QueryMetadataConstants() {
    super();
  }

  /** This is the name of the attribute holding the cause of a query failure. */
  public static final String FAILURE_CAUSE_ATTRIBUTE_NAME = "failureCause";

  /** Holds the possible values for an attribute describing what API was involved in a query. */
  public static class ApiType {

    /**
     * REST and every other ApiType value use this one key, so a thread carries at most one API
     * type at a time.
     */
    private static final String ATTRIBUTE_NAME = "apiType";

    /** The attribute reported when the query was triggered through a REST API endpoint. */
    public static final QueryEventMetadatum REST = new QueryEventMetadatum(ATTRIBUTE_NAME, "rest");

    private ApiType() {
      super();
    }
  }
}
