package com.ixdaro.database.datastore.private_.query.impl;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A set of optional query execution parameters. */
@Data
@NoArgsConstructor
public final class OptionalQueryParameters {

  /** Map of values for parameters used in the queries executed by this query runner. */
  private Map<String, Object> dynamicParameters = Collections.emptyMap();
  /** Timeout of the query that could be executed after this query runner is invoked. */
  private Duration timeout = Duration.ZERO;
  /** Whether the values in the query result are dictionarized. */
  private boolean dictionarizedValues = false;
  /**
   * Whether the query shall be run in the caller thread, or submitted as a task to the datastore
   * query runner.
   */
  private boolean onCurrentThread = false;
}
