package com.ixdaro.database.internal.query;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.function.Supplier;

import lombok.AllArgsConstructor;

/** Interface used to process exceptions of query executions. */
@FunctionalInterface
public interface QueryErrorHandling {

  /**
   * Returns the exception unchanged.
   */
  public static final QueryErrorHandling NO_OP = e -> e;

  /**
   * Wraps or modifies query exception before throwing it.
   *
   * @param e the exception to wrap.
   * @return the wrapped exception.
   */
  Exception wrap(Exception e);

  @AllArgsConstructor
  public static class DisplayQuerySqlErrorHandling implements QueryErrorHandling {

    private final Supplier<String> querySql;

    @Override
    public Exception wrap(Exception e) {
      // The supplier is called only when an exception is wrapped, so the SQL text is built only on
      // failure. The prefix matches QueryExceptionUtil.RESULT_READING_ERROR_MESSAGE.
      return new IxdaRoRuntimeException(
          "Failed to read query result of :  " + querySql.get(), e);
    }
  }
}
