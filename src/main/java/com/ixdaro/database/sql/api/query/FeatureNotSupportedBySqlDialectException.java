package com.ixdaro.database.sql.api.query;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Thrown when a SQL dialect cannot express a feature.
 */
public class FeatureNotSupportedBySqlDialectException extends IxdaRoRuntimeException {

  private static final long serialVersionUID = 1L;

  public FeatureNotSupportedBySqlDialectException(final String message) {
    super(message);
  }
}
