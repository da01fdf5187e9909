package com.ixdaro.database.sql.api.query;

/**
 * Thrown when a SQL dialect has no type for a data type.
 */
public class TypeNotSupportedBySqlDialectException extends FeatureNotSupportedBySqlDialectException {

  private static final long serialVersionUID = 1L;

  public TypeNotSupportedBySqlDialectException(final String message) {
    super(message);
  }
}
