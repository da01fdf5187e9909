package com.ixdaro.database.sql.api.query;

/**
 * Values describing how a SQL dialect behaves.
 */
public final class SqlDialectValues {

  private SqlDialectValues() {}

  /** How literal values are given to a query. */
  public enum LiteralParameterType {
    /** Positional parameters ({@code ?}). */
    POSITIONAL,
    /** Named parameters (prefix + name). */
    NAMED,
    /** No parameters: literals are written in the SQL. */
    NOT_SUPPORTED
  }

  /** Where the clause limiting the number of results goes. */
  public enum ResultLimitPosition {
    /** After the select keyword (e.g. {@code SELECT TOP n}). */
    AFTER_SELECT,
    /** At the end of the query (e.g. {@code LIMIT n}). */
    QUERY_END
  }
}
