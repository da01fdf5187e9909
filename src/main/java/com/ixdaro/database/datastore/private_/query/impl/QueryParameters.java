package com.ixdaro.database.datastore.private_.query.impl;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import lombok.Data;

/**
 * Parameters used when running queries.
 */
@Data
public final class QueryParameters {
  /**
   * Parameters used for dynamic conditions.
   */
  private Map<String, Object> dynamicConditionParameters = Collections.emptyMap();
  /**
   * Defaults to Duration.ZERO rather than null, so a fresh instance never holds a null timeout.
   */
  private Duration timeout = Duration.ZERO;
  private boolean dictionarizedValues = false;
  /**
   * If {@code true} the query is executed on the calling thread instead of using the query thread
   * pool.
   */
  private boolean onCurrentThread = false;
}
