package com.ixdaro.database.sql.api;

import com.ixdaro.tech.chunks.api.types.IFieldType;

/**
 * Connector hook choosing the field type of an external column before the generic JDBC rules.
 */
@FunctionalInterface
public interface ICustomJdbcTypeMatcher {

  /** Matcher that never overrides the generic rules. */
  ICustomJdbcTypeMatcher DEFAULT = externalJdbcType -> null;

  /**
   * @return the field type of the column, or {@code null} to use the generic rules
   */
  IFieldType match(ExternalJdbcType externalJdbcType);
}
