package com.ixdaro.tech.observability.internal.query;

/**
 * Holds constants to foster reuse of typical metadata known to be reported for query events.
 *
 * <p>Each inner class is dedicated to a specific attribute name, with its possible values reported
 * as {@link QueryEventMetadatum}s.
 */
public class QueryEventMetadataConstants {

  private QueryEventMetadataConstants() {
    super();
  }

  /** Holds the possible values for an attribute describing what API was involved in a query. */
  public static class ApiType {

    /**
     * REST here has the same name and value as QueryMetadataConstants.ApiType.REST, so the two
     * records are equal and share one map key.
     */
    private static final String ATTRIBUTE_NAME = "apiType";

    /** The attribute reported when the query was triggered through a REST API endpoint. */
    public static final QueryEventMetadatum REST =
        new QueryEventMetadatum(ATTRIBUTE_NAME, "rest");

    private ApiType() {
      super();
    }
  }
}
