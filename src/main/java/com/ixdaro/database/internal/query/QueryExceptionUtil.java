package com.ixdaro.database.internal.query;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Shares its message prefix with DisplayQuerySqlErrorHandling.
 */
public class QueryExceptionUtil {

  public static final String RESULT_READING_ERROR_MESSAGE = "Failed to read query result of :  ";

  private QueryExceptionUtil() {
    // Private constructor for utility class
  }

  /**
   * Wraps an exception thrown during result processing in an execution error with the query
   * description.
   *
   * @param query The object describing the query
   * @param e The exception thrown while consuming the query result
   * @return The wrapped exception
   */
  public static IxdaRoRuntimeException wrapResultProcessingException(
      Object query, Throwable e) {
    // The query is rendered through string concatenation, so a null query appears as "null".
    return new IxdaRoRuntimeException(RESULT_READING_ERROR_MESSAGE + query, e);
  }
}
